/*
 * Holds an operation stage together with whether it must run asynchronously, as built by the
 * stage's sync and async methods.
 */
package com.drabevan.caveoreveins.contexts;

public class OperationalStageDetails
{
    private boolean _asyncRequired;
    private OperationalStage _operation;

    public OperationalStageDetails(OperationalStage operation, boolean asyncRequired)
    {
        _asyncRequired = asyncRequired;
        _operation = operation;
    }

    public boolean isAsyncRequired(){return _asyncRequired;}
    public OperationalStage getOperation(){return _operation;}

    /**
     * Returns only the stage's name, so the async flag does not appear in the text.
     */
    @Override
    public String toString()
    {
        return _operation.toString();
    }
}
