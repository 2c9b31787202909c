/*
 * Keeps the client's JsonWriter from construction so that a task queued on a Handler can later
 * write its body to it through send().
 */
package app.tallanex;

import android.util.JsonWriter;

import java.io.IOException;

abstract class ResponseTask {

    private JsonWriter writer;

    ResponseTask(JsonWriter json_writer) {
        writer = json_writer;
    } // ResponseTask (constructor)

    abstract void writeBody(JsonWriter writer) throws IOException;

    void send() throws IOException {
        writeBody(writer);
    }

} // ResponseTask (class)
