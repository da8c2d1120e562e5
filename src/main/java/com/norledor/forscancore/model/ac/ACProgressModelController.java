/*
 * The progress of a procedure, in tenths of a percent.
 */
package com.norledor.forscancore.model.ac;

public class ACProgressModelController extends ACBaseModelController {
    public int iCurrent = 0;
    public int iTotal = 1000;

    @Override
    protected void clear() {
        iCurrent = 0;
    }
}
