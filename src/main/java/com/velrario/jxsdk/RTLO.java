/*
 * Holds one log entry's title, event name, message and timestamp, each set field by field by its
 * creator.
 */
package com.velrario.jxsdk;

class RTLO {
    String title;
    String event;
    String message;
    long timestamp;
}
