/*
 * Lists the operations the mod can be asked to perform, and lets each one be paired with a flag
 * saying whether it must run asynchronously.
 */
package com.drabevan.caveoreveins.contexts;

public enum OperationalStage
{
    Idle,
    FindCaves,
    ComputeCaveShellsAndStatistics,
    DebugFillCaves,
    DebugClearCaves,
    ClearOre,
    AnalyseOreVeins,
    Sleep,   //no operations required.
    ClearAllRequestStates,
    ClearWorldRequestStates,
    ClearPendingWorldRequestStates,
    ClearAllPendingdRequestStates,
    RequeueExecutingWorldRequestStates,
    CheckForUpdates,
    Reinitialise,    //reinitialise common parts of the state.
    TestPerlinNoise,
    MaterialPicker,
    XRay;


    /**
     * Each call builds a new details object: sync sets the async flag to false, and async sets it
     * to true.
     */
    public OperationalStageDetails sync(){return new OperationalStageDetails(this, false);}
    public OperationalStageDetails async(){return new OperationalStageDetails(this, true);}
}
