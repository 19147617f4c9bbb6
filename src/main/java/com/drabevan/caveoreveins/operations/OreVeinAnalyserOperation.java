package com.drabevan.caveoreveins.operations;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.cave.Cave;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.contexts.PluginRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationDirection;
import com.drabevan.caveoreveins.map.BlockLocationGroup;
import com.drabevan.caveoreveins.map.BlockLocationGroupsLink;
import com.drabevan.caveoreveins.map.BlockOwnerType;
import com.drabevan.caveoreveins.map.Statistics;
import com.drabevan.caveoreveins.map.search.BlockLocationSubGroupLinkSearchCriteria;
import com.drabevan.caveoreveins.map.search.BlockLocationSubGroupLinkSearchCriteriaCollection;
import com.drabevan.caveoreveins.map.search.BlockLocationSubGroupSearchCriteria;
import com.drabevan.caveoreveins.map.search.BlockLocationSubGroupSearchCriteriaCollection;
import com.drabevan.caveoreveins.ore.CaveOreVein;
import com.drabevan.caveoreveins.ore.CaveOreVeins;
import com.drabevan.caveoreveins.ore.OreDistributionConfig;
import com.drabevan.caveoreveins.utils.ByRef;
import com.drabevan.caveoreveins.utils.LoggerLevel;
import com.drabevan.caveoreveins.utils.Tuple2;
import com.drabevan.caveoreveins.utils.WorkflowObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.util.Vector;

/**
 * This object can perform an analyse of the current world plotted ore caves, and adds on top new ore veins if they are required to satisfy the given parameters.
 * It will also follow any newly planted blocks of ore, and if they reach the edge of the current cave, it will link it together.
 * Internally it will create a new found cave by itself, and the whole process will start recursively and another cave will be inspected alongside any new blocks planted.
 *
 */
public class OreVeinAnalyserOperation {

    //variables
    private BasicRequestContext _context;
    private ArrayList<CaveOreVeins> _availableOreCaves;
    private ArrayList<CaveOreVeins> _destinationOreCaves;
    private Statistics _globalStatistics;
    /**
     * Holds every outstanding ore; each of them is also in exactly one of the cave or pocket maps
     * below.
     */
    private final HashMap<GenericMaterial, OreDistributionConfig> _allOutstandingOresToBeProcessed;
    private final HashMap<GenericMaterial, OreDistributionConfig> _outstandingCaveOresToBeProcessed;
    private final HashMap<GenericMaterial, OreDistributionConfig> _outstandingPocketOresToBeProcessed;
    /**
     * null means the current stage has not started its scan yet.
     */
    private ByRef<Integer> _currentSourceOreCavesIndex = new ByRef<>(null);
    private ByRef<Integer> _currentDestinationOreCavesIndex = new ByRef<>(null);
    private ArrayList<CaveOreVein> _caveVeinsPlotted;
    /**
     * Pairs whose direct link search found nothing.
     */
    private HashSet<Tuple2<CaveOreVeins, CaveOreVeins>> _ignoredOreCavePairs;
    /**
     * Caves in which the pocket subgroup search found nothing.
     */
    private HashSet<CaveOreVeins> _ignoredStandaloneOreCaves;

    /**
     * null means the next cave must be read from the list at the current index.
     */
    private final ByRef<CaveOreVeins> _currentSourceOreCaveRef = new ByRef<>();
    private final ByRef<CaveOreVeins> _currentDestinationOreCaveRef = new ByRef<>();

    private boolean _newCavesDiscovered;
    private CaveFinderOperation _caveFinderOperation;
    private InternalStage _currentInternalStage;

    /**
     * The stages the analyser goes through.
     */
    private enum InternalStage {
        CreateCaveLinks,
        CreateOrePockets,
        AnalysePlottedVeins,
        Finished
    }

    /**
     * Creates a new instance of this object using the given cave finding result.
     * It's the programmers duty to make sure that all areas have been exhausted and no more rooms can be found.
     */
    public OreVeinAnalyserOperation(PluginRequestContext context) {
        this._context = context;

        {//get statistics
            // The same statistics object is read on every density check, so the outstanding ore
            // lists track the world as veins are plotted.
            this._globalStatistics = Statistics.getGlobalOreStatistics(this._context, true);
        }

        {//initialize the data
            CaveFinderOperation caveFinderOperation = context.getCaveFinderOperation(false);
            if(caveFinderOperation == null || caveFinderOperation.getFoundCaves() == null)
                throw new IllegalStateException("The ore vein analyser requires cave manager to have run.");

            // This also creates _availableOreCaves, which the sort on the next line requires.
            this.onNewCavesDiscovered(caveFinderOperation.getFoundCaves()); //add all currently available caves into an internal structure
            this.sortCavesByCaveValue(this._availableOreCaves); //initial sort of all caves, then we will sort by distance between caves

            this._allOutstandingOresToBeProcessed = new HashMap<>();
            this._outstandingCaveOresToBeProcessed = new HashMap<>();
            this._outstandingPocketOresToBeProcessed = new HashMap<>();
            // Must come after the three maps are created, since it fills them in place.
            this.analyseGlobalOreDistributions(true); //this method will pick only the ores which can at all be spawned and will consider them as outstanding

            this._context.logMessage(LoggerLevel.Detailed, "The ore vein analyser was initialised for a number of " + this._availableOreCaves.size() + " caves.");

            //reset the operation to its initial stage
            this._currentInternalStage = InternalStage.CreateCaveLinks;
            this._caveVeinsPlotted = new ArrayList<>();
            this._ignoredOreCavePairs = new HashSet<>();
            this._ignoredStandaloneOreCaves = new HashSet<>();
        }
    }


    /**
     * Performs an analysis of the current world plotted ore caves, and finds paths between them if necessary.
     * This can be a long process which will be executed through multiple iterations, signaled by this method returning false; when returning true, the process has finished.
     */
    public boolean analyseOreVeins() {
        //execute the next stage
        switch(this._currentInternalStage) {
            case CreateCaveLinks: {
                this.createCaveLinks();
                break;
            }
            case CreateOrePockets: {
                this.createOrePockets();
                break;
            }
            case AnalysePlottedVeins: {
                this.analysePlottedVeins();
                break;
            }
            default: {
                throw new IllegalStateException("Unknown internal stage found in the cave ore analyser " + this._currentInternalStage);
            }
        }

        // The caller keeps calling this method until it returns true; each call does at most one
        // time-sliced step of the current stage.
        return this._currentInternalStage == InternalStage.Finished;
    }

    /**
     * Signals that the operation will move to another stage; this method will take care of resetting any variables (if needed).
     */
    private void switchToStage(InternalStage stage) {
        this._currentInternalStage = stage;
        this._context.logMessage(LoggerLevel.Detailed, "Switching ore vein analyser to stage %s.", this._currentInternalStage);

        // Every stage starts its index-based scan from zero, with no cave or finder left over from
        // the previous stage.
        this._currentSourceOreCavesIndex.value = null;
        this._currentDestinationOreCavesIndex.value = null;
        this._currentSourceOreCaveRef.value = null;
        this._currentDestinationOreCaveRef.value = null;
        this._destinationOreCaves = null;
        this._caveFinderOperation = null;
        this._newCavesDiscovered = false;

        switch(this._currentInternalStage) {
            case CreateCaveLinks: {
                // Veins from an earlier round were already scanned for caves, so keeping them
                // would scan them again.
                this._caveVeinsPlotted.clear(); //when moving back to this stage, always clear any old data
                break;
            }
            case Finished: {
                this.writeGlobalOreDistributionReport();
                // The report iterates _availableOreCaves, so it must be written before the list is
                // released.
                this._availableOreCaves = null; //release memory we no longer require
                this._context.logMessage(LoggerLevel.Detailed, "Ore spawning analysis stage finished.");
                break;
            }
        }
    }

    /**
     * Performs an analysis of outstanding ores which can originate from caves, and attempts to create a path between all known caves, in inverse order of their distances.
     * If the path cannot be created, the caves will be skipped. Once a vein is created, it will be registered with the source cave.
     */
    private void createCaveLinks() {
        //initialize the counter if needed
        if(this._currentSourceOreCavesIndex.value == null)
            this._currentSourceOreCavesIndex.value = 0;

        boolean timeRemaining = true;
        // Short-circuiting means the first unit of work always runs, and the processing-time
        // budget is only queried once timeRemaining has been cleared after an attempt.
        while(timeRemaining || (timeRemaining = this._context.haveAllowedProcessingTime())) {
            if(this._currentSourceOreCaveRef.value == null && this._currentSourceOreCavesIndex.value >= this._availableOreCaves.size()) //check if we can exit
                break;

            //always use a try block in this process; we wouldn't want to leave the operation in an undefined state; an error in a block linking would halt the entire operation
            try {
                if(this._currentSourceOreCaveRef.value == null) {
                    this._currentSourceOreCaveRef.value = this._availableOreCaves.get(this._currentSourceOreCavesIndex.value);
                    this._currentSourceOreCavesIndex.value++;
                    this._currentDestinationOreCavesIndex.value = null;
                    this._context.logMessage(LoggerLevel.Debug, "Cave shell link analyser is using as source: %s", this._currentSourceOreCaveRef.value);
                }

                //if this source supports no more veins, remove it from the list
                if(!this._currentSourceOreCaveRef.value.supportsMoreVeins()) {
                    // The next cave shifts into the freed slot, so stepping back makes the next
                    // pick read it instead of skipping it.
                    this._currentSourceOreCavesIndex.value--; //move the current index back in the list
                    // intValue() makes Java pick the List.remove(int) index overload; passing the
                    // Integer would call remove(Object), which matches no cave and removes
                    // nothing.
                    this._availableOreCaves.remove(this._currentSourceOreCavesIndex.value.intValue());
                    this._currentDestinationOreCavesIndex.value = null; //no destinations are left to try, so the source is reset below
                    continue;
                }

                //get the destinations caves
                if(this._currentDestinationOreCavesIndex.value == null) {
                    // A copy, so removing saturated sources from _availableOreCaves does not shift
                    // the destination indices mid-iteration.
                    this._destinationOreCaves = new ArrayList<>(this._availableOreCaves);
                    // Farthest caves come first, so the longest links are tried before nearer
                    // ones.
                    this.sortCavesByInverseDistance(this._destinationOreCaves, this._currentSourceOreCaveRef.value.getCave().getCenterLocation());
                    this._currentDestinationOreCavesIndex.value = 0;
                }

                //try to create an ore path between the caves
                while(timeRemaining || (timeRemaining = this._context.haveAllowedProcessingTime())) {
                    if(this._currentDestinationOreCaveRef.value == null && this._currentDestinationOreCavesIndex.value >= this._destinationOreCaves.size())
                        break;

                    //always use a try block in this process; we wouldn't want to leave the operation in an undefined state; an error in a block linking would halt the entire operation
                    try {
                        if(this._currentDestinationOreCaveRef.value == null) {
                            this._currentDestinationOreCaveRef.value = this._destinationOreCaves.get(this._currentDestinationOreCavesIndex.value);
                            this._currentDestinationOreCavesIndex.value++;
                            this._context.logMessage(LoggerLevel.Debug, "Cave shell link analyser is using as destination: %s", this._currentDestinationOreCaveRef.value);
                        }

                        //if this source and destination are the same or if we have no more room to create ores from the destination, continue to the next one
                        if(this._currentSourceOreCaveRef.value == this._currentDestinationOreCaveRef.value ||
                                !this._currentDestinationOreCaveRef.value.supportsMoreVeins()) {
                            // A skipped destination does not clear timeRemaining, so cheap skips
                            // do not use up this call's single guaranteed attempt.
                            continue;
                        }

                        //verify if this pair was previously discarded
                        if(this._ignoredOreCavePairs.contains(new Tuple2<>(this._currentSourceOreCaveRef.value, this._currentDestinationOreCaveRef.value))) {
                            continue;
                        }

                        //attempt to find the direct link between the two caves
                        BlockLocationSubGroupLinkSearchCriteriaCollection<BlockLocationSubGroupLinkSearchCriteria> searchCriteriaCollection = new BlockLocationSubGroupLinkSearchCriteriaCollection<BlockLocationSubGroupLinkSearchCriteria>(
                                this._context,
                                this._currentDestinationOreCaveRef.value.getShell(),
                                this._currentSourceOreCaveRef.value.getCave().getCenterLocation(),
                                this._currentDestinationOreCaveRef.value.getCave().getCenterLocation()) {
                            @Override
                            protected void processSubGroupsLink(BlockLocationSubGroupLinkSearchCriteria criteria, BlockLocationGroupsLink subGroupsLink, ByRef<Boolean> abortEntireSearch, ByRef<Boolean> linkAccepted) {
                                super.processSubGroupsLink(criteria, subGroupsLink, abortEntireSearch, linkAccepted);
                                if(!linkAccepted.value)
                                    return;
                                // The base check only pre-validates the link; it is accepted only
                                // if its ore is still outstanding.
                                linkAccepted.value = false;

                                //check if the material associated with the search id is present in our collection list
                                OreDistributionConfig criteriaOre = _allOutstandingOresToBeProcessed.get(criteria.getSearchId());
                                // The lookup can return null after earlier veins in this same
                                // search satisfied the ore globally, which rejects the link.
                                if(criteriaOre != null) {
                                    linkAccepted.value = true;

                                    //create the vein
                                    CaveOreVein newOreVein = _currentSourceOreCaveRef.value.registerNewVein(criteriaOre, subGroupsLink, _currentDestinationOreCaveRef.value);

                                    //notify cave
                                    onNewCaveOreVeinProduced(newOreVein);

                                    //if the source cave no longer supports new ore veins, end the search as we cannot produce any other valid paths
                                    if(!_currentSourceOreCaveRef.value.supportsMoreVeins()) {
                                        // No further vein can be registered on the source, so the
                                        // remaining criteria would only find links that are then
                                        // thrown away.
                                        abortEntireSearch.value = true;
                                    } else {
                                        //if we can no longer satisfy the current cave requirements, disable the criteria
                                        if(!getIntersectedOreDistributions(_outstandingCaveOresToBeProcessed, _currentSourceOreCaveRef.value, _currentDestinationOreCaveRef.value).containsKey(criteria.getSearchId())) {
                                            // Disabling happens once this ore no longer fits both
                                            // caves, for example because a cave's shell density
                                            // for it now exceeds the target.
                                            criteria.setDisabled();
                                        }
                                    }
                                }
                            }
                        };

                        //set all block owner type exclusions, and create search criteria for all ores that need to be spawned from this cave
                        searchCriteriaCollection.setBlockOwnerTypeExclusions(null, BlockOwnerType.OreVein);
                        for(Map.Entry<GenericMaterial, OreDistributionConfig> requiredOreEntry : this.getIntersectedOreDistributions(this._outstandingCaveOresToBeProcessed, this._currentSourceOreCaveRef.value, this._currentDestinationOreCaveRef.value).entrySet()) {
                            BlockLocationSubGroupLinkSearchCriteria searchCriteria = new BlockLocationSubGroupLinkSearchCriteria(requiredOreEntry.getKey(),
                                    requiredOreEntry.getValue().getVeinThickness(),
                                    requiredOreEntry.getValue().getMaximumVeinLength());
                            searchCriteriaCollection.add(searchCriteria);
                        }

                        //start search
                        if(!this._currentSourceOreCaveRef.value.getShell().findDirectSubGroupLink(searchCriteriaCollection)) {
                            //if we did not find any matches, remember to ignore this pair in future
                            this._ignoredOreCavePairs.add(new Tuple2<>(this._currentSourceOreCaveRef.value, this._currentDestinationOreCaveRef.value));
                            // Both orders are recorded, so a failed search is never repeated with
                            // source and destination swapped.
                            this._ignoredOreCavePairs.add(new Tuple2<>(this._currentDestinationOreCaveRef.value, this._currentSourceOreCaveRef.value));
                        }

                        // With this cleared, the loop condition falls back to
                        // haveAllowedProcessingTime, so later destinations run in this call only
                        // while time remains.
                        timeRemaining = false; //always exit after an attempted connection
                    } finally {
                        // Always cleared, even on continue or an exception, so the next pass reads
                        // the next destination index.
                        this._currentDestinationOreCaveRef.value = null;
                    }
                }
            }
            finally {
                //if there are no destinations left to try, reset the source cave
                if(this._currentDestinationOreCavesIndex.value == null || this._currentDestinationOreCavesIndex.value >= this._destinationOreCaves.size()) {
                    this._currentDestinationOreCavesIndex.value = null;
                    this._currentSourceOreCaveRef.value = null; //reset the source cave
                }
            }
        }

        //check if we can exit
        if(this._currentSourceOreCaveRef.value == null && this._currentSourceOreCavesIndex.value >= this._availableOreCaves.size()) {
            //if any pockets of ore are waiting to be spawned, go over the next stage; else analyse the plotted veins, if any
            if(this._outstandingPocketOresToBeProcessed.isEmpty()) {
                // Pocket ores are handled before any plotted veins are scanned for new caves.
                this.switchToStage(this._caveVeinsPlotted.isEmpty() ? InternalStage.Finished : InternalStage.AnalysePlottedVeins);
            } else {
                this.switchToStage(InternalStage.CreateOrePockets);
            }
        }
    }

    /**
     * Creates ore pockets for the outstanding pocket ores, expanding outwards from suitable sub groups of each cave shell.
     * Caves in which no matching sub group is found will be skipped in future. Once a vein is created, it will be registered with the cave.
     */
    private void createOrePockets() {
        //one cave is processed per call, more if additional processing time is allowed
        boolean timeRemaining = true;

        //initialize the counter if needed
        if(this._currentSourceOreCavesIndex.value == null)
            this._currentSourceOreCavesIndex.value = 0;

        while((timeRemaining || (timeRemaining = this._context.haveAllowedProcessingTime())) && this._currentSourceOreCavesIndex.value < this._availableOreCaves.size()) {
            //get the source
            this._currentSourceOreCaveRef.value = this._availableOreCaves.get(this._currentSourceOreCavesIndex.value);
            this._currentSourceOreCavesIndex.value++;

            //skip caves in which no match was previously found
            if(_ignoredStandaloneOreCaves.contains(this._currentSourceOreCaveRef.value)) {
                // Ignored caves do not clear timeRemaining, so skipping them does not use up this
                // call's attempt.
                continue;
            }

            //attempt to find the subgroup
            BlockLocationSubGroupSearchCriteriaCollection<BlockLocationSubGroupSearchCriteria> searchCriteriaCollection =
                    new BlockLocationSubGroupSearchCriteriaCollection<BlockLocationSubGroupSearchCriteria>() {
                        @Override
                        protected void processSubGroup(BlockLocationSubGroupSearchCriteria criteria, BlockLocationGroup parentGroup, BlockLocationGroup subGroup, ByRef<Boolean> abortEntireSearch, ByRef<Boolean> subGroupAccepted) {
                            super.processSubGroup(criteria, parentGroup, subGroup, abortEntireSearch, subGroupAccepted); //partially validate the subgroup

                            //if top class didn't validate it, end processing here
                            if(!subGroupAccepted.value)
                                return;
                            subGroupAccepted.value = false;

                            //check if the material associated with the search id is present in our collection list
                            OreDistributionConfig oreConfig = _allOutstandingOresToBeProcessed.get(criteria.getSearchId());
                            // The ore may have been removed from the outstanding maps by a vein
                            // registered earlier in this search.
                            if(oreConfig == null)
                                return;

                            //if the pocket mode is active
                            if(oreConfig.isOrePocketMode()) {
                                BlockLocation destinationBlock = expandOutwards(subGroup, oreConfig, new WorkflowObserver<BlockLocationDirection, BlockLocation>() {
                                    @Override
                                    public BlockLocation process(BlockLocationDirection heading) {
                                        BlockLocation outwardsLocation = subGroup.getCenterLocation().followDirection(heading.getDirection(), heading.getDistance());
                                        //make sure we are not using a unit that is inside the current ore vein
                                        if(subGroup.contains(outwardsLocation) || subGroup.getCenterLocation().equals(outwardsLocation))
                                            return null;

                                        //if the ore is accepted in this direction, abort the search and place here the ore
                                        return outwardsLocation;
                                    }
                                });

                                // With no valid outward point, subGroupAccepted stays false and
                                // the subgroup counts as unmatched.
                                if(destinationBlock != null) {
                                    _context.logMessage(LoggerLevel.Debug, "Spawning a pocket of ore %s...", oreConfig.getMaterial());

                                    //create the vein
                                    CaveOreVein newOreVein = _currentSourceOreCaveRef.value.registerNewVein(oreConfig, subGroup, destinationBlock);

                                    //make sure that the vein is plotted and ultimately analysed
                                    onNewCaveOreVeinProduced(newOreVein);

                                    //if the ore can no longer be spawned inside the current cave, disable the criteria
                                    if(!getIntersectedOreDistributions(_outstandingPocketOresToBeProcessed, _currentSourceOreCaveRef.value).containsKey(criteria.getSearchId())) {
                                        criteria.setDisabled();
                                    }

                                    //set that the subgroup was accepted so we don't un-accept it and allow further search to continue
                                    subGroupAccepted.value = true;

                                    //if the source cave no longer supports new ore veins, end the search as we can no longer search the cave
                                    if(!_currentSourceOreCaveRef.value.supportsMoreVeins()) {
                                        abortEntireSearch.value = true;
                                    }
                                }
                            }
                        }
                    };

            //set all block owner type exclusions, and create search criteria for all ores that need to be spawned from this cave
            searchCriteriaCollection.setBlockOwnerTypeExclusions(null, BlockOwnerType.OreVein);
            for(Map.Entry<GenericMaterial, OreDistributionConfig> requiredOreEntry : this.getIntersectedOreDistributions(this._outstandingPocketOresToBeProcessed, this._currentSourceOreCaveRef.value).entrySet()) {
                BlockLocationSubGroupSearchCriteria searchCriteria = new BlockLocationSubGroupSearchCriteria(requiredOreEntry.getKey(),
                        requiredOreEntry.getValue().getVeinThickness());
                searchCriteriaCollection.add(searchCriteria);
            }

            //start search
            boolean noMatches = !this._currentSourceOreCaveRef.value.getShell().findSubGroup(searchCriteriaCollection);
            //if we did not find any matches, remember to ignore this cave in future
            if(noMatches)
                this._ignoredStandaloneOreCaves.add(this._currentSourceOreCaveRef.value);
            //only continue if more processing time is allowed
            timeRemaining = false;
        }

        //check if we can exit
        if(this._currentSourceOreCavesIndex.value >= this._availableOreCaves.size()) {
            if(this._caveVeinsPlotted.isEmpty()) {
                this.switchToStage(InternalStage.Finished); //jump straight to finished if nothing was plotted during this stage
            } else {
                this.switchToStage(InternalStage.AnalysePlottedVeins); //go to the next stage that will plot the data
            }
        }
    }

    /**
     * This method will go over the the freshly found plotted veins and will find new rooms which appeared due to the plotting.
     * The analyse stage will require to be restarted if the analyser finds new rooms.
     */
    private void analysePlottedVeins() {
        //one iteration is processed per call, more if additional processing time is allowed
        boolean timeRemaining = true;

        //initialize the counter if needed
        if(this._currentSourceOreCavesIndex.value == null)
            this._currentSourceOreCavesIndex.value = 0;

        while((timeRemaining || (timeRemaining = this._context.haveAllowedProcessingTime())) && this._currentSourceOreCavesIndex.value < this._caveVeinsPlotted.size()) {
            //if we have not started to find the caves, do so
            if(this._caveFinderOperation == null) {
                // The finder is seeded with the blocks of one plotted vein and kept in a field, so
                // a partial search resumes on the next call.
                this._caveFinderOperation = new CaveFinderOperation(this._context, this._caveVeinsPlotted.get(this._currentSourceOreCavesIndex.value).getPlottedVeinLocations());
            }

            //start the actual iteration
            if(this._caveFinderOperation.findCaves()) {
                // New caves are appended without re-sorting, so only the initial list follows the
                // cave-value order.
                this.onNewCavesDiscovered(this._caveFinderOperation.getFoundCaves());
                this._caveFinderOperation = null; //make sure this object is reset; it will not be used anymore

                //get next index
                this._currentSourceOreCavesIndex.value++;
            }

            timeRemaining = false;
        }

        //check if we can exit
        if(timeRemaining) {
            // New caves send the analyser back to link creation, which clears _caveVeinsPlotted so
            // the same veins are not scanned twice.
            if(this._newCavesDiscovered) {
                this.switchToStage(InternalStage.CreateCaveLinks);
            } else {
                this.switchToStage(InternalStage.Finished);
            }
        }
    }

    /**
     * Registers a number of newly found caves; caves without a shell are ignored.
     */
    private void onNewCavesDiscovered(List<Cave> caves) {
        //initialize the list if this is the first run; normally we get a notification before the analyser requires the data
        if(this._availableOreCaves == null)
            this._availableOreCaves = new ArrayList<>(caves.size());

        for(Cave cave : caves) {
            //make sure we don't allow any caves that have a shell of zero size
            if(cave.getCaveShell().size() == 0) {
                this._context.logMessage(LoggerLevel.Debug, "Cave %s has no shell! It will be ignored.", cave);
                continue;
            }

            this._availableOreCaves.add(new CaveOreVeins(cave));

            //signal the next state to re-create a new list of caves to scan
            this._newCavesDiscovered = true;
        }
    }

    /**
     * Plots the newly produced vein, remembers it so that it can be analysed for new caves, and updates the global ore distributions.
     */
    private void onNewCaveOreVeinProduced(CaveOreVein newCaveOreVein) {
        //plot the vein
        newCaveOreVein.plotVein();

        //remember the vein so the plotted area can be scanned for new caves
        this._caveVeinsPlotted.add(newCaveOreVein);

        //after a new vein has been plotted, get an updated list of the current global distributions
        this.analyseGlobalOreDistributions(false);
    }

    /**
     * Sorts an array of caves using the cave value in decreasing order (higher value = higher in the list)
     */
    private void sortCavesByCaveValue(List<CaveOreVeins> caveOreVeinsList) {
        Collections.sort(caveOreVeinsList, new Comparator<CaveOreVeins>() {
            @Override
            public int compare(CaveOreVeins caveOreVeins1, CaveOreVeins caveOreVeins2) {
                // Arguments are swapped to give descending order, highest value first.
                return Float.compare(caveOreVeins2.getCave().getValue(), caveOreVeins1.getCave().getValue());
            }
        });
    }

    /**
     * Sorts an array of caves using the cave distance in decreasing order (bigger distance = higher in the list)
     */
    private void sortCavesByInverseDistance(List<CaveOreVeins> caveOreVeinsList, final BlockLocation referencePoint) {
        // The comparator asks for each cave's distance many times; caching computes it once per
        // cave.
        final HashMap<CaveOreVeins, Long> distanceCache = new HashMap<>(caveOreVeinsList.size());
        Collections.sort(caveOreVeinsList, new Comparator<CaveOreVeins>() {
            @Override
            public int compare(CaveOreVeins caveOreVeins1, CaveOreVeins caveOreVeins2) {
                // Arguments are swapped to give descending order, largest distance first.
                return Float.compare(getDistance(caveOreVeins2), getDistance(caveOreVeins1));
            }

            private long getDistance(CaveOreVeins oreCave) {
                Long distance = distanceCache.get(oreCave);
                if(distance == null) {
                    distance = oreCave.getCave().getCenterLocation().getDistance(referencePoint);
                    distanceCache.put(oreCave, distance);
                }
                return distance;
            }
        });
    }

    /**
     * Gets an updated list of all the global ore distributions which are required to be satisfied.
     * The list of ores should be immediately updated once an ore vein has been plotted.
     * @param forceInitialize forces a re-initialization of the variables in this class, regardless if they previously contained any data; when this is not forced, the values will be reduced based on the satisfied requirements
     */
    private void analyseGlobalOreDistributions(boolean forceInitialize) {
        // Forcing rebuilds all three maps from the context; otherwise the maps only ever shrink.
        if(forceInitialize) {
            this._allOutstandingOresToBeProcessed.clear();
            this._outstandingPocketOresToBeProcessed.clear();
            this._outstandingCaveOresToBeProcessed.clear();
            for(Map.Entry<GenericMaterial, OreDistributionConfig> outstandingOreEntry : this._context.getOreDistributionMap().entrySet()) {
                this._allOutstandingOresToBeProcessed.put(outstandingOreEntry.getKey(), outstandingOreEntry.getValue());
                if(outstandingOreEntry.getValue().isOrePocketMode())
                    this._outstandingPocketOresToBeProcessed.put(outstandingOreEntry.getKey(), outstandingOreEntry.getValue());
                else
                    this._outstandingCaveOresToBeProcessed.put(outstandingOreEntry.getKey(), outstandingOreEntry.getValue());
            }
        }

        // Materials are collected first and removed afterwards, because removing from a HashMap
        // while iterating its entrySet throws ConcurrentModificationException.
        HashSet<GenericMaterial> satisfiedMaterials = new HashSet<>(this._allOutstandingOresToBeProcessed.size());
        for(Map.Entry<GenericMaterial, OreDistributionConfig> currentOreConfigEntry : this._allOutstandingOresToBeProcessed.entrySet()) {
            OreDistributionConfig oreConfig = currentOreConfigEntry.getValue();
            GenericMaterial oreMaterial = currentOreConfigEntry.getKey();

            //remove ores that cannot be spawned (invalid values) or whose global density is already satisfied
            if(oreConfig.getAppearancePercentage() <= 0 || oreConfig.getMaximumVeinLength() <= 0 || oreConfig.getVeinThickness() <= 0 || this._globalStatistics.getMaterialDensity(oreConfig.getMaterial()) >= oreConfig.getAppearancePercentage()) {
                satisfiedMaterials.add(oreMaterial);
            }
        }
        //if we had any changes to the collections, clean all lists from 'handled / already satisfied' ores
        if(!satisfiedMaterials.isEmpty()) {
            for(GenericMaterial satisfiedMaterial : satisfiedMaterials) {
                this._allOutstandingOresToBeProcessed.remove(satisfiedMaterial);
                this._outstandingCaveOresToBeProcessed.remove(satisfiedMaterial);
                this._outstandingPocketOresToBeProcessed.remove(satisfiedMaterial);
            }
        }
    }

    /**
     * Checks if a cave can support an ore path of the given type. Returns true if the tests are passed; false otherwise.
     */
    private boolean validateCaveOre(CaveOreVeins oreCave, OreDistributionConfig oreConfig) {
        //if the cave no longer supports any veins or requirements are not met, discard it
        if(!oreCave.supportsMoreVeins()) {
            return false;
        }

        //get the ore boundaries
        int maxY = Math.min(oreCave.getCave().getMaxY(), oreConfig.getMaximumY());
        // Clamp to the overlap of the cave and ore Y ranges, e.g. a cave at 10..40 with ore at
        // 30..60 gives 30..40, deltaY 10; ore at 50..60 gives minY 50, maxY 40, deltaY -10, which
        // is rejected.
        int minY = Math.max(oreCave.getCave().getMinY(), oreConfig.getMinimumY());
        int deltaY = maxY - minY;
        // deltaY 0 is still accepted, since the ranges share a single layer.
        if(deltaY < 0) {
            return false;
        }

        //make sure the cave does not have too much of the given ore
        if(oreCave.getShellOreDensity(oreConfig.getMaterial()) > oreConfig.getAppearancePercentage()) {
            return false;
        }

        return true;
    }

    /**
     * Gets a list with all the outstanding ores which are accepted by all the given caves, and can thus be placed using one single operation on the blocks.
     */
    private Map<GenericMaterial, OreDistributionConfig> getIntersectedOreDistributions(final Map<GenericMaterial, OreDistributionConfig> outstandingOres, CaveOreVeins... oreCaves) {
        //get the intersected distributions
        HashMap<GenericMaterial, OreDistributionConfig> intersectedOreDistributions = new HashMap<>(outstandingOres.size());
        for(Map.Entry<GenericMaterial, OreDistributionConfig> outstandingOreEntry : outstandingOres.entrySet()) {
            OreDistributionConfig outstandingOre = outstandingOreEntry.getValue();

            //determine if the cave accepts the ore
            boolean acceptedByAllCaves = true;
            // With no caves passed, every outstanding ore is accepted.
            for(CaveOreVeins oreCave : oreCaves) {
                if(!this.validateCaveOre(oreCave, outstandingOre)) {
                    acceptedByAllCaves = false;
                    break;
                }
            }

            //if accepted, include it
            if(acceptedByAllCaves) {
                // Keyed by the config's own material rather than the map key, which matches the
                // search ids read back from criteria.
                intersectedOreDistributions.put(outstandingOre.getMaterial(), outstandingOre);
            }
        }
        return intersectedOreDistributions;
    }

    /**
     * Expands a given source group outwards, returning the first result that was valid for the given config and observer
     * @param referenceOreConfig the ore config can dictate the minimum and maximum Y values to take in consideration
     * @param workflowObserver the observer will be used to determine if an offset point is valid
     */
    private <TResult> TResult expandOutwards(BlockLocationGroup sourceGroup, OreDistributionConfig referenceOreConfig, WorkflowObserver<BlockLocationDirection, TResult> workflowObserver) {
        int minYOrePlane = referenceOreConfig.getMinimumY();
        int maxYOrePlane = referenceOreConfig.getMaximumY();
        // The search window runs from a fraction of the vein length up to the full length, e.g.
        // length 8 and a factor of 0.5 gives distances 4 to 8.
        double minimumNewCaveDistance = referenceOreConfig.getMaximumVeinLength() * this._context.getMinimumStandaloneVeinOrStructureSpawnDistance();
        double maximumNewCaveDistance = referenceOreConfig.getMaximumVeinLength();

        //get the center of the source group
        BlockLocation sourceGroupCenter = sourceGroup.getCenterLocation();

        //determine the direction where the new cave will be created
        Vector outboundDirection = sourceGroup.getWhiteToBlackDirection(this._context.getCaveMaterials().keySet());
        // With no outward direction, no pocket can be placed from this group.
        if(outboundDirection == null)
            return null;

        //using the outbound direction, get the distances to the minimum and maximum Y planes of the ore
        Double minYPlaneDistance = sourceGroupCenter.getDistanceToIntersectionWithYPlane(outboundDirection, minYOrePlane);
        // When no plane distance is returned, that Y plane imposes no limit.
        if(minYPlaneDistance == null)
            minYPlaneDistance = Double.MAX_VALUE;

        Double maxYPlaneDistance = sourceGroupCenter.getDistanceToIntersectionWithYPlane(outboundDirection, maxYOrePlane);
        if(maxYPlaneDistance == null)
            maxYPlaneDistance = Double.MAX_VALUE;

        //get the minimum distance between the two
        double maxPlaneDistance = Math.min(minYPlaneDistance, maxYPlaneDistance);
        //restrict the minimum or maximum range with the possible values; this will make the verification below consider only possible ranges
        double finalMinDistance = Math.min(minimumNewCaveDistance, maxPlaneDistance);
        double finalMaxDistance = Math.min(maximumNewCaveDistance, maxPlaneDistance);

        //execute the observer for each of the locations in the line from the source group in the given direction
        for(double finalDistance = finalMinDistance; finalDistance <= finalMaxDistance; finalDistance += 1) {
            //skip using a distance of 0
            if(finalDistance == 0)
                continue;

            //get the offset location in that direction
            TResult result = workflowObserver.process(new BlockLocationDirection(outboundDirection, finalDistance));
            if(result != null) {
                return result;
            }
        }

        return null;
    }


    /**
     * Logs the ores which were not spawned, as well as global ore distribution report.
     */
    private void writeGlobalOreDistributionReport() {
        String message = "Global ore distribution report: ";
        //make a log of the ore distribution
        for(OreDistributionConfig remainingOreConfig : this._context.getOreDistributionMap().values()) {
            message += remainingOreConfig.getMaterial() + ": ";
            // Densities and percentages are fractions, shown multiplied by 100, e.g. 0.02 prints
            // as 2 %; "%%" prints a literal percent sign.
            message += String.format("%f %% out of %f %% , ",
                    _globalStatistics.getMaterialDensity(remainingOreConfig.getMaterial()) * 100,
                    remainingOreConfig.getAppearancePercentage() * 100);
        }
        this._context.logMessage(LoggerLevel.Info, message);

        //if we have any ores that we could not spawn, log their names for future information
        if(!this._allOutstandingOresToBeProcessed.isEmpty()) {
            message = "Unable to plan enough ore for spawning. Affected ores: ";
            for(OreDistributionConfig remainingOreConfig : this._allOutstandingOresToBeProcessed.values()) {
                message += remainingOreConfig.getMaterial() + ", ";
            }
            this._context.logMessage(LoggerLevel.Info, message);

            //create a saturation report
            String newLine = this._context.getNewLine();
            message = "Cave saturation report: " + newLine;
            // Only caves still in the list are reported, since saturated sources were removed
            // during link creation.
            for(CaveOreVeins oreCave : this._availableOreCaves) {
                message += "  -" + oreCave.toString() + ":" + newLine;
                message += "      - global saturation (%):" + (oreCave.getShellOreDensity() * 100) + newLine;
                message += "      - ore saturation:" + newLine;
                //write global ore saturations
                for(OreDistributionConfig remainingOreConfig : this._allOutstandingOresToBeProcessed.values()) {
                    message += "          +" + remainingOreConfig.getMaterial() + ": " + String.format("%f %%", oreCave.getShellOreDensity(remainingOreConfig.getMaterial()) * 100) + newLine;
                }
            }
            this._context.logMessage(LoggerLevel.Debug, message);
        }
    }


    /**
     * Returns a list with the center locations of the currently available caves.
     */
    private List<BlockLocation> getAvailableOreCavesCenterLocations() {
        List<BlockLocation> centerLocations = new ArrayList<>(this._availableOreCaves.size());
        for(CaveOreVeins oreCave : this._availableOreCaves) {
            centerLocations.add(oreCave.getCave().getCenterLocation());
        }
        return centerLocations;
    }
}
