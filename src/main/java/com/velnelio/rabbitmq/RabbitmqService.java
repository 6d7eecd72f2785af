/*
 * Runs broker setup on the IntentService worker thread, off the main thread; every intent creates
 * a fresh RabbitmqHandlerService and calls init.
 */
package com.velnelio.rabbitmq;

import android.app.IntentService;
import android.content.Intent;

public class RabbitmqService extends IntentService {

    public RabbitmqService(String name) {
        super(name);
    }

    public RabbitmqService() {
        super("RabbitmqService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new RabbitmqHandlerService().init();
    }
}
