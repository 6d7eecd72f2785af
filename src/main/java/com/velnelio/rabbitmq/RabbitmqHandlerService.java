/*
 * Connects this terminal to a RabbitMQ broker and serves its requests. init reads the POS number
 * and a comma-separated broker config from shared preferences, falling back to a built-in config.
 * It then declares and binds a queue named after the POS number and consumes from it with
 * auto-acknowledge. Each message is parsed as a RabbitmqRequest, and its data is parsed again as
 * PortalData. execute dispatches on systemType and type, and the result is published back as a
 * RabbitmqResponse when the request names a reply exchange and routing key. The factory is cached
 * per instance, while the channel is replaced on each init.
 */
package com.velnelio.rabbitmq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnelio.notice.NoticeClient;
import com.velnelio.util.Constant;
import com.velnelio.util.PosLogFileUtil;
import com.velnelio.util.SpeakUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;
import com.valbeto.util.SPUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitmqHandlerService {

    private static final Logger log = LoggerFactory.getLogger(RabbitmqHandlerService.class);

    Channel channel;

    ConnectionFactory factory;

    public void init() {
        try {
            String posNum = SPUtils.getParam(Constant.getContext(), "velnelio_pos_num");

            String rabbitmqCfg = SPUtils.getParam(Constant.getContext(), "velnelio_rabbitmq_cfg");
            if(Constant.isBlank(rabbitmqCfg)){
                // Fallback used when nothing is stored; it has the eight comma-separated fields
                // the parser below expects.
                rabbitmqCfg = "203.0.113.10,56720,test,YOUR_RABBITMQ_PASSWORD,test,hos.terminal.exchange,hos.terminal.client.queue.,hos.terminal.client.routingKey.";
            }
            // Without a POS number, neither the queue name nor the routing key can be built, so
            // init returns without connecting.
            if(Constant.isBlank(posNum) ){
                return ;
            }
            if(Constant.isNotBlank(rabbitmqCfg)){
                // 配置格式：host,port,username,password,virtualHost,exchange,queue前缀,routingKey前缀
                String [] arr = rabbitmqCfg.split(",");
                // Any other field count skips connecting silently; for example, a password
                // containing a comma produces nine fields.
                if(arr.length == 8){
                    //rabbitmq连接信息
                    if(factory == null){
                        // Built only on the first init of this instance, so later calls reuse
                        // these host settings even if the stored config changed.
                        factory = new ConnectionFactory();
                        factory.setHost(arr[0]);
                        // A non-numeric port throws NumberFormatException, which the outer catch
                        // logs.
                        factory.setPort(Integer.parseInt(arr[1]));
                        factory.setUsername(arr[2]);
                        factory.setPassword(arr[3]);
                        factory.setVirtualHost(arr[4]);
                    }

                    String exchangeName = arr[5];

                    String queuePrefix = arr[6];
                    String routingKey = arr[7];

                    // The POS number is passed as the client-provided connection name.
                    Connection conn = factory.newConnection(posNum);
                    //创建一个信道
                    channel = conn.createChannel();
                    //参数：queueName-队列名称 durable-是否持久化
                    String queueName = queuePrefix + posNum;
                    // durable true, exclusive false and autoDelete false keep the queue across
                    // broker restarts and disconnects.
                    channel.queueDeclare(queueName, true, false, false, null);

                    //绑定交换机
                    //参数：queueName-队列名称 exchangeName-交换器名称 routingKey-路由关键字
                    routingKey += posNum;
                    // Queue name and routing key are the prefixes with the POS number appended;
                    // e.g. prefix "q." with POS "P01" gives queue "q.P01".
                    channel.queueBind(queueName, exchangeName, routingKey);


                    //消费,监听队列数据
                    channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
                        @Override
                        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                            // The consumer uses autoAck true, so messages are acknowledged on
                            // delivery; anything thrown here is only logged, and the message is
                            // not redelivered.
                            try {
                                super.handleDelivery(consumerTag, envelope, properties, body);
                                String msg = new String(body);
                                log.debug("【{}】接收消息：{}", queueName, msg);

                                // request.data is itself a JSON string, so it is parsed a second
                                // time to get the PortalData.
                                RabbitmqRequest request = JSON.parseObject(msg, RabbitmqRequest.class);
                                //获取到系统类型和数据，不同的系统类型可能有不同的业务类型
                                PortalData portalData = JSON.parseObject(request.getData(), PortalData.class);

                                // systemType is unboxed to int, so a request without it throws
                                // here and is only logged.
                                Object ret = execute(request.getSystemType(), portalData);

                                // Without both reply fields the result is discarded, which makes
                                // the request fire-and-forget.
                                if(Constant.isNotBlank(request.getExchangeName()) && Constant.isNotBlank(request.getRoutingKey())){
                                    RabbitmqResponse response = new RabbitmqResponse();
                                    response.setRequestId(request.getRequestId());

                                    // portalData becomes the reply body: stationCode, type and
                                    // requestId are echoed, and data is replaced by the result's
                                    // JSON, even when execute returned null.
                                    portalData.setData(JSON.toJSONString(ret));
                                    response.setData(JSON.toJSONString(portalData));

                                    //回复数据
                                    channel.basicPublish(request.getExchangeName(), request.getRoutingKey(), false, MessageProperties.PERSISTENT_TEXT_PLAIN, JSON.toJSONString(response).getBytes("UTF-8"));
                                }

                            } catch (Throwable e) {
                                log.error("处理rabbitmq消息失败", e);
                            }
                        }
                    });


                }
            }
        } catch (Throwable e) {
            // Setup failures are only logged; init does not retry.
            log.error("初始化Rabbitmq失败", e);
        }
    }

    /**
     * Maps a systemType and PortalData type to an action, and returns null for any unknown
     * combination. The POS number is read again from preferences for log uploads. The log
     * operations pass flag 1 with field "logFile" for system 1, and flag 0 with field "file" for
     * system 2. A missing type throws on unboxing.
     */
    public Object execute(int systemType, PortalData portalData) {
        String posNum = SPUtils.getParam(Constant.getContext(), "velnelio_pos_num");
        switch (systemType) {
            case 1: {

                int type = portalData.getType();
                switch (type) {
                    case 4: {   //获取日志目录
                        return PosLogFileUtil.logDirList(1);
                    }
                    case 5: {   //上传日志
                        return PosLogFileUtil.uploadLogs(posNum, portalData.getData(), 1, "logFile");
                    }
                }
                break;
            }

            case 2: {

                JSONObject resp = new JSONObject();
                int type = portalData.getType();
                switch (type) {
                    case 201: {
                        // ret 0 is reported as soon as addPrintQueue returns without throwing.
                        NoticeClient.getInstance().addPrintQueue(JSON.parseObject(portalData.getData()));
                        resp.put("ret", 0);
                        resp.put("msg", "打印成功");
                        log.info("[打印]演示平台PORTAL响应: {}", JSON.toJSONString(resp));
                        return resp;
                    }
                    case 202: {
                        // As with printing, success is reported once the item has been handed to
                        // the speak queue.
                        SpeakUtil.addSpeakQueue(JSON.parseObject(portalData.getData()));
                        resp.put("ret", 0);
                        resp.put("msg", "播放语音成功");
                        log.info("[播报]演示平台PORTAL响应: {}", JSON.toJSONString(resp));
                        return resp;
                    }
                    case 297: {   //获取日志目录
                        return PosLogFileUtil.logDirList(0);
                    }
                    case 298: {   //上传日志
                        return PosLogFileUtil.uploadLogs(posNum, portalData.getData(), 0, "file");
                    }
                }
                break;
            }

        }

        return null;
    }
}
