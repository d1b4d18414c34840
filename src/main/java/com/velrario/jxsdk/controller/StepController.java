/*
 * Drives the startup queue: init reads QUEUE_START, takes the first entry when no step is current,
 * and calls doStep. Handlers added with registStep are looked up by step ID. A handler in state 0
 * is started, state 2 moves on to the next entry, and state 1 waits. backToStep resets a tail of
 * the queue and resumes from it.
 */
package com.velrario.jxsdk.controller;

import android.text.TextUtils;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.utils.MyLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StepController {
    public int curr = -1;
    public HashMap<Integer, IStepHandler> stepMap = new HashMap<>();
    public List<String> steps;
    public void init(){
        MyLogger.i("step init ------");
        // Entries stay strings, so later lookups use curr+"": a queue written as "1, 2" holds "
        // 2", which never matches.
        steps = Arrays.asList(TextUtils.split(InitConfig.getSetting("QUEUE_START"), ","));

        if(curr == -1){
            curr = Integer.parseInt(steps.get(0));

        }
        doStep();
    }

    public void doStep(){
        MyLogger.i("do step ------");
        // With no handlers registered nothing runs, not even allOver.
        if(stepMap.size() <= 0){
            return;
        }
        IStepHandler step = stepMap.get(curr);
        // An ID without a handler is skipped.
        if(step == null){
            next();
            return;
        }
        int state = step.getState();
        MyLogger.i("dostep: "+curr+" state= "+state);
        switch (state){
            case 0:
                step.doing();
                break;
            case 2:
                next();
                break;

            case 1:
                // Re-entering the permission step lets a shown notice give way to the request,
                // because checkNotice finds its flag already set.
                if(curr == Step.STEP_PREMISSION){
                    step.doing();
                }
                break;
        }


    }
    private void next(){
        // If curr is not in the queue, indexOf gives -1 and the first entry runs next; at the last
        // entry, allOver ends the queue.
        int cindex = steps.indexOf(curr+"");
        if(cindex >= steps.size()-1){
            allOver();
            return;
        }

        curr = Integer.parseInt(steps.get(cindex+1));
        doStep();
    }



    private int findArr(String[] arr, String v){
        for (int i=0; i<arr.length; i++){
            if(arr[i].equals(v)){
                return i;
            }
        }
        return -1;
    }

    public void registStep(int key, IStepHandler handler){
        stepMap.put(key, handler);
    }
    public void allOver(){
        MyLogger.i("step all over !!!!");
        MyLogger.i("-----------------完成登陆流程----------------");
        MyLogger.i("                               ");
    }

    /**
     * A non-negative argument names a step ID and is ignored if that ID is not queued. A negative
     * one moves back from curr: with queue 1,2,3,5,6, curr 5 and -2, the target is 2. Each step
     * from the target to the end is set back to state 0 before doStep runs.
     */
    public void backToStep(int stepIndex){
        int cindex;
        List<String> resetSteps;
        if(stepIndex>=0){
            cindex = steps.indexOf(""+stepIndex);
            if(cindex<0) return;
            resetSteps = steps.subList(cindex, steps.size());
            curr = stepIndex;

        }else{
            cindex = steps.indexOf(""+curr);
            if(cindex == -1){
                cindex = steps.size()-1;
            }
            resetSteps = steps.subList(cindex+stepIndex, steps.size());
            curr = Integer.parseInt(steps.get(cindex+stepIndex));
        }
        MyLogger.i("=====back to step===="+curr);
        for(int i=0; i<resetSteps.size(); i++){
            clearStepState(Integer.parseInt(resetSteps.get(i)));
        }
        doStep();
    }

    private  void clearStepState(int step){
        IStepHandler s = stepMap.get(step);
        if(s == null) return;
        s.setState(0);
    }

}
