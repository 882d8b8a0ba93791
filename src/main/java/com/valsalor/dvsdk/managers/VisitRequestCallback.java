package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.Visit;

/**
 * Told when the server has answered a visit request.
 */
public interface VisitRequestCallback {
    void visitRequestFinished(Visit visit);
}
