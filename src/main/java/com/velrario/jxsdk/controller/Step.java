/*
 * Step IDs that key StepController's handler map. The QUEUE_START setting lists them as
 * comma-separated numbers, and its order, not these values, sets the run order.
 */
package com.velrario.jxsdk.controller;

public class Step {
    public final static int STEP_AGREEMENT = 1;
    public final static int STEP_PREMISSION = 2;
    public final static int STEP_UPDATE = 3;
    public final static int STEP_ABI = 4;
    public final static int STEP_OBB = 5;
    public final static int STEP_RESOURCE = 6;
    public final static int STEP_THIRD_SDK = 7;
    public final static int STEP_LOGIN_RESIGN = 8;
    public final static int STEP_ENTER_GAME = 9;

}
