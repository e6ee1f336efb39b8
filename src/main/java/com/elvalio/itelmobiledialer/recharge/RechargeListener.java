package com.elvalio.itelmobiledialer.recharge;

/**
 * Told by RechargeClient when a recharge went through and the user closed the success message.
 */
public interface RechargeListener {
    void onRechargeCompleted();
}
