/*
 * Fluent builder: each call appends one command and a newline, then returns this, so calls chain.
 * getString returns the script built so far.
 */
package com.velnelio.upos;

/**
 * Builds a UPOS printer script, one command a line: "!font ASC HZ" and "!qrsize N" set the format
 * of what follows, "*text ALIGN TEXT" and "*qrcode ALIGN CONTENT" print. Sizes and alignments are
 * ScriptConstant's codes.
 */
class PrintScriptUtil {

    private final StringBuilder script = new StringBuilder();

    public PrintScriptUtil setNextFormat(String ascSize, String hzSize) {
        return line("!font " + ascSize + " " + hzSize);
    }

    public PrintScriptUtil addText(String align, String text) {
        // addText(x, "Total") appends "*text x Total" and a newline.
        return line("*text " + align + " " + text);
    }

    public PrintScriptUtil setQrqodeSize(int size) {
        return line("!qrsize " + size);
    }

    public PrintScriptUtil addQrcode(String align, String content) {
        return line("*qrcode " + align + " " + content);
    }

    public String getString() {
        return script.toString();
    }

    private PrintScriptUtil line(String command) {
        // Text is not escaped, so a newline inside it starts a new command line.
        script.append(command).append('\n');
        return this;
    }
}
