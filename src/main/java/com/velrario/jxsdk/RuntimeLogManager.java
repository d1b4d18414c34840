/*
 * Collects log entries in memory: each addLog call builds an RTLO stamped with the fixed project
 * title and the current time, then appends it to the list made in the constructor.
 */
package com.velrario.jxsdk;

import java.util.ArrayList;

public class RuntimeLogManager {
    public void save() {

    }

    public void sendLog() {

    }

    public void getLastRuntimeLogFile() {

    }

    final String PROJ_LOG_TITLE = "proj6d_noble_and_log";
    /**
     * Entries stay in the order addLog appended them.
     */
    ArrayList<RTLO> logs;

    public RuntimeLogManager() {
        logs = new ArrayList<>();
    }

    public void addLog(String event, String msg) {
        RTLO rtlo = new RTLO();
        rtlo.title = PROJ_LOG_TITLE;
        rtlo.event = event;
        rtlo.message = msg;
        // timestamp in seconds
        rtlo.timestamp = System.currentTimeMillis() / 1000;

        logs.add(rtlo);
    }

}
