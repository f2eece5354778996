/*
 * Callback through which the outcome of a module action is delivered.
 */
package com.velrivik.wificontrol;

public interface ActResultCallback
{
    void ActResultNotify(ActResultData actResultData);
}
