/*
 * Plays keyed spline motions: each SplineTrack holds time-ordered control points, sampled by a
 * cubic curve with tension and bias or by straight lines, and MotionPlayer switches between an
 * idle track and a current track while a pending track is chosen ahead as the next one. Tracks are
 * registered with addTrack and filled with addControlPoint, then setPath or setRunning picks a
 * current track, update advances time and decides when to move on and when to blend, and
 * evaluateTrack writes the sampled pose. When no explicit path remains, chooseTrack draws the next
 * track at random, weighted by StateGroup counts of enabled tracks whose keys are not in
 * recentHistory. The idle and current tracks, each track's cursor and progress, the history list
 * and the transition fields are shared state that these calls read and change in turn.
 */
package motion.spline;

import engine.graphics.math.util.VectorMath;
import java.util.ArrayList;
import java.util.Hashtable;

public class MotionPlayer {
    /**
     * Filled by setPath with positions in tracks, looked up from key ordinals through indexByKey,
     * not with the ordinals themselves; update reads the next entry at
     * keyIndices.length-stepCount.
     */
    int[] keyIndices;//Stores a sequence of keys to play through.
    /**
     * Number of path entries still to play after the current one. With a four-entry path it starts
     * at 3, so update next reads keyIndices[4-3], entry 1, and counts down to 0.
     */
    int stepCount=0;
    /**
     * True while a path of more than one entry is being followed; update then ends a track when
     * its spline stops advancing, with only kind 1 still ending when timeOnTrack reaches duration.
     */
    boolean chaining=false;
    /**
     * Every track added by addTrack, in order; indexByKey maps a key ordinal to a position here,
     * and StateGroup.refresh copies from this list.
     */
    ArrayList<SplineTrack> tracks = new ArrayList<SplineTrack>(10);
    /**
     * Keys, most recent first, trimmed by pushHistory to historySize entries; StateGroup counts
     * and picks skip tracks whose key is listed, which steers chooseTrack away from repeats.
     */
    ArrayList<Integer> recentHistory = new ArrayList<Integer>(3);
    /**
     * Built with three default groups on the first reset; chooseTrack first decides between the
     * current track's group and the others, then picks within one.
     */
    ArrayList<StateGroup> groups = new ArrayList<StateGroup>(3);
    
    /**
     * Sampled by evaluateTrack and advanced by update whenever idle is false.
     */
    SplineTrack currentTrack;
    /**
     * Next track chosen in advance; advance makes it current, and update measures the distance to
     * it to decide on a blend.
     */
    SplineTrack pendingTrack;
    /**
     * Created by setIdleTrack and filled by addIdlePoint; sampled while idle is true and advanced
     * only while finishing.
     */
    SplineTrack idleTrack;
    /**
     * Set by reset to half the enabled tracks not in history, summed over groups and rounded down;
     * pushHistory keeps no more than this many keys.
     */
    int historySize=1;
    /**
     * Time since the current track started, reset to 0 at each track change; kind 1 tracks start
     * it at duration-8 so they end 8 units later.
     */
    float timeOnTrack;
    /**
     * Time after which update ends a track of any kind but 3 when not chaining, and a kind 1 track
     * even while chaining; kinds 0 and 1 also measure their blend window against it.
     */
    float duration=10.f;
    /**
     * True until setRunning(true); while true, evaluateTrack samples idleTrack and update leaves
     * the current track alone.
     */
    boolean idle=true;
    Hashtable<Integer,Integer> indexByKey=new Hashtable<Integer,Integer>();//Track index by key ordinal
    /**
     * Set by finish while idle, so update keeps advancing the idle track; cleared once that
     * track's advance returns false.
     */
    boolean finishing=false;
    
    boolean transitioning=false;
    //Set transitioning true when you want to make a transition.
    //Reset it when you have completed the transition.
    int transitionPhase=0;//1 when starting and 2 when ending soon.
    float blend=1.f;//0 = source (pending track); 1 = dest or current track
    /**
     * Used both as the time before a track's end at which a transition may start and as the
     * divisor for blend; with 0.7 and 0.35 left, blend is 0.5.
     */
    float threshold=.7f;//Time span of transition
    float transitionTime=0;//Keep a timer while transitioning so that we can deactivate transition state after a timeout.
    
    /**
     * Maps blend through a quarter cosine, so blend 1 gives about 0, blend 0 gives 1 and blend 0.5
     * gives about 0.707; the result rises as blend falls.
     */
    public float getBlend() {
        return (float)Math.cos(blend*Math.PI/2);
    }
    
    /**
     * Scores how far apart two tracks are at their current progress: the magnitude of the position
     * difference plus that of the rotation difference plus that of the extras difference. Each
     * sample call moves that track's cursor forward to its current segment. Returns 0 if either
     * track is null, which keeps update from starting a transition on this test.
     */
    static float distance(SplineTrack t,SplineTrack u) {
        float rv=0.f;
        
        if (null==t||null==u) {
            //There is a problem.
        }
        else {
            float[] t_p=t.samplePosition();
            float[] u_p=u.samplePosition();
            
            // Subtracting in place only touches arrays that the sample methods allocate on each
            // call.
            for (int i=0;i<3;i++) t_p[i]-=u_p[i];
            
            rv=VectorMath.magnitude(t_p);
            
            float[] a=t.sampleRotation();
            float[] b=u.sampleRotation();
            
            for (int i=0;i<3;i++) a[i]-=b[i];
            
            rv+=VectorMath.magnitude(a);
            float[] a_e=t.sampleExtras();
            float[] b_e=u.sampleExtras();
            // Only the first e entries, the shorter of the two extras lengths, are differenced.
            int e=a_e.length;
            
            if (e>b_e.length) {
                e=b_e.length;
            }
            
            for (int i=0;i<e;i++) {
                a_e[i]-=b_e[i];
            }
            
            rv+=VectorMath.magnitude(a_e);
        }
        
        return rv;
    }
    
    /**
     * Counts enabled tracks, draws r uniformly from 0 to count-1 and returns the position of the
     * r-th enabled one. With tracks 1, 3 and 4 enabled and r of 2, the walk skips 1 and 3 and
     * returns 4. When count is 0, the first branch finds no enabled track and 0 is returned.
     */
    private int pickRandomEnabled() {
        int rv=0;
        int count=0;
        
        for (int i=0;i<tracks.size();i++) {
            if (tracks.get(i).enabled) {
                count++;
            }
        }
        
        if (0==count) {
            for (int i=0;i<tracks.size();i++) {
                if (tracks.get(i).enabled) {
                    rv=i;
                    break;
                }
            }
        }
        else {
            int r=(int)(Math.random()*count);
            
            for (int i=0;i<tracks.size();i++) {
                if (tracks.get(i).enabled) {
                    if (0==r) {
                        rv=i;
                        break;
                    }
                    else {
                        r--;
                    }
                }
            }
        }
        
        return rv;
    }
    
    /**
     * Rebuild the state groups and history, and zero out the transition state.
     */
    public void reset() {
        // The defaults are kind 1 alone, kinds 0 and 3 together, and kind 2 alone. Each StateGroup
        // constructor calls refresh, so the groups hold only tracks added and enabled before the
        // first reset; later calls keep those lists.
        if (0==groups.size()) {
            groups.add(new StateGroup(1));
            groups.add(new StateGroup(new int[]{0,3}));
            groups.add(new StateGroup(2));
        }
        
        int gCount=0;
        
        for (int i=0;i<groups.size();i++) {
            gCount+=groups.get(i).countEnabled();
        }
        
        // Counted before recentHistory is cleared, so keys then in history are left out; 5 counted
        // tracks give a historySize of 2.
        historySize=gCount/2;
        recentHistory.clear();
        
        // Replaces a pending or current track that has been disabled; both paths go through
        // chooseTrack, which reads currentTrack.
        if (null!=pendingTrack&&!pendingTrack.enabled) selectPendingTrack();
        if (null!=currentTrack&&!currentTrack.enabled) advance();
        
        // Ends any blend in progress; blend itself keeps its last value.
        transitioning=false;
        transitionPhase=0;
    }
    
    /**
     * Keeps the time left before the track ends, duration - timeOnTrack, fixed while changing
     * the duration, so a kind 1 track still runs its 8 units. For example, with duration 10 and
     * timeOnTrack 4 there are 6 left. A new d of 8 gives timeOnTrack 2, and a d of 5 clamps to 0,
     * leaving 5.
     */
    public void setDuration(float d) {
        float e=duration-timeOnTrack;
        
        if (e<0.f) {
            e=0.f;
        }
        
        duration=d;
        timeOnTrack=duration-e;
        
        if (timeOnTrack<0.f) {
            timeOnTrack=0.f;
        }
    }
    
    /**
     * Replaces any earlier idle track with a new kind 4 track keyed by the ordinal; kind 4 makes
     * extendEnds treat it as a loop and remainingTime report 10.
     */
    public void setIdleTrack(Enum <?> key,int kind,boolean enabled) {
        idleTrack=new SplineTrack(key.ordinal(),4,true);
    }
    
    /**
     * Set the state to enabled or disabled.
     * @param key
     * @param enabled
     */
    public void setEnabled(Enum <?> key,boolean enabled) {
        // Keys never passed to addTrack are ignored. The StateGroup lists hold the same track
        // objects, so countEnabled sees the new flag.
        SplineTrack track;
        Integer index=indexByKey.get(key.ordinal());
        
        if (null!=index) {
            track=tracks.get(index.intValue());
            track.setEnabled(enabled);
        }
    }
    
    /**
     * The key must have been added with addTrack first; otherwise the lookup gives null and
     * intValue throws. Points go to that track's list in call order, and each control point copies
     * the arrays with some signs flipped.
     */
    public void addControlPoint(Enum <?> key,float[] position,float[] rotation,float[] extras,float time,float tension,float bias) {
        Integer index;
        index=indexByKey.get(key.ordinal());
        tracks.get(index.intValue())
        .addPoint(
            position,
            rotation,
            extras,
            time,tension,bias
        );
    }
    
    /**
     * Needs setPath to have filled keyIndices before starting. Starting from idle plays the path
     * from its first entry when it has more than one entry and that track is enabled; otherwise a
     * random enabled track plays alone. Stopping returns to idle and rewinds both the idle and
     * current tracks to progress 0. Calls that do not change the running state do nothing.
     */
    public void setRunning(boolean running) {
        int index;
        
        if (running&&idle) {
            //Start from the beginning.
            //Render the key currently on stack.
            stepCount=keyIndices.length-1;
            idle=false;
            
            // A one-entry path gives stepCount 0 here, so it goes to the random branch.
            if (stepCount>0&&tracks.get(keyIndices[0]).enabled) {
                index=keyIndices[0];
                
                if (tracks.get(keyIndices[0]).kind==1) {
                    // Starting at duration-8 means a kind 1 track reaches duration, and so ends,
                    // after 8 units of update time.
                    timeOnTrack=duration-8.f;
                }
                else {
                    timeOnTrack=0.f;
                }
            }
            else {
                stepCount=0;
                index=pickRandomEnabled();
                timeOnTrack=(tracks.get(index).kind==1)?(duration-8.f):0.f;
            }
            
            if (stepCount>0) {
                chaining=true;
            }
            else {
                chaining=false;
            }
            
            // setCurrentTrack rewinds the track and pushes its key into history.
            setCurrentTrack(index);
        }
        else if (!running&&!idle) {
            //Go back to playing the idle track.
            stepCount=0;
            idleTrack.progress=0.f;
            idleTrack.restart();
            currentTrack.progress=0.f;
            currentTrack.restart();
            chaining=false;
            idle=true;
        }
    }
    
    /**
     * Sample the current spline according to the action stack.
     * Caller should be before update and after setting active target according to needs.
     * @param position
     * @param rotation
     * @param extras
     */
    public void evaluateTrack(float[] position,float[] rotation,float[] extras) {
        // Writes into the caller's arrays: position and rotation need at least three entries, and
        // extras receives as many entries as the sample yields.
        SplineTrack track;
        
        if (idle) track=idleTrack;
        else track=currentTrack;
        
        track.sample(position,rotation,extras);
    }
    
    /**
     * Spaces idle points 3 time units apart by their order, so the third point added gets time 6;
     * tension and bias come from the caller.
     */
    public void addIdlePoint(float[] position,float[] rotation,float[] extras,float tension,float bias) {
        idleTrack.addPoint(position,rotation,extras,idleTrack.points.size()*3.f,tension,bias);
    }
    
    /**
     * Set the locations to step through.
     * @param path
     */
    public void setPath(Enum <?> [] path) {
        // Same start logic as setRunning(true), but idle is left as it is. Every enum in path must
        // have been added with addTrack, or the lookup gives null and intValue throws. A path [A,
        // B, C] gives stepCount 2 and keyIndices holding the positions of A, B and C in tracks.
        stepCount=path.length-1;
        keyIndices=new int[path.length];
        
        for (int i=0;i<path.length;i++) {
            keyIndices[i]=indexByKey.get(path[i].ordinal()).intValue();
        }
        
        int index;
        
        if (!tracks.get(keyIndices[0]).enabled) {
            stepCount=0;
            index=pickRandomEnabled();
            
            if (tracks.get(index).kind==1) {
                timeOnTrack=duration-8.f;
            }
            else {
                timeOnTrack=0.f;
            }
        }
        else {
            index=keyIndices[0];
            
            if (tracks.get(keyIndices[0]).kind==1) {
                timeOnTrack=duration-8.f;
            }
            else {
                timeOnTrack=0.f;
            }
        }
        
        if (stepCount>0) {
            chaining=true;
        }
        else {
            chaining=false;
        }
        
        setCurrentTrack(index);
    }
    
    /**
     * One over the group's count of enabled tracks not in history: 4 gives 0.25. A count of 0
     * gives infinity in float division.
     */
    float groupScale(int index) {
        //How much of index is considered to be one?
        return 1.f/groups.get(index).countEnabled();
    }
    
    /**
     * Returns index as given; chooseTrack passes each pick through here with the group and an item
     * count.
     */
    int pickIndex(int index,int count,StateGroup group) {
        return index;
    }
    
    /**
     * Chance of staying in the current track's group: its count over the count of all groups,
     * halved when any other group has tracks to offer. With 2 in the current group and 6
     * elsewhere, 2/8 gives 0.25, halved to 0.125. With nothing elsewhere the share is 1, so
     * chooseTrack always stays; with nothing anywhere it is 0.
     */
    float computeTrackWeight() {
        //Weight between tracks in the current group and tracks not in the current group.
        //The relative weight of the current group is the result.
        
        StateGroup result=groups.get(0);
        
        //Find the group that contains the current state
        for (int i=0;i<groups.size();i++) {
            // The first group holding the current kind wins; groups.get(0) stands when none does.
            if (groups.get(i).containsState(currentTrack.kind)) {
                result=groups.get(i);
                break;
            }
        }
        
        int count0=result.countEnabled();
        int count1=0;
        
        //Count the number of states not in the group
        for (int i=0;i<groups.size();i++) {
            if (!groups.get(i).containsState(currentTrack.kind)) {
                count1+=groups.get(i).countEnabled();
            }
        }
        
        float weight=count0+count1;
        float w=1.f;
        
        if (weight==0) w=0.f;
        else w=count0/weight;
        weight=(count1==0)?1.f:0.5f;
        return w*weight;
    }
    
    /**
     * @return The id of an enabled track that is recommended after or adjacent to the current track.
     */
    int chooseTrack() {
        // One uniform draw both picks the group and, rescaled, picks the track inside it.
        float rm=(float)(Math.random());//to select group
        float min=computeTrackWeight();
        int index=0;
        
        if (rm<min) {
            //Stay within the current group.
            float scale0=groupScale(currentTrack.findGroupIndex());
            // rm/min spreads the draw over 0..1, and dividing by scale0 multiplies by the group's
            // count. With min 0.125, rm 0.1 and 2 tracks, 0.8/0.5 gives 1.6, so the item at 1 is
            // taken.
            int count=(int)Math.floor(rm/min/scale0);
            
            //Look at the state in the current group at this index.
            index=groups.get(currentTrack.findGroupIndex()).getKeyAt(count);
            
            //Hand off for vetting
            index=pickIndex(index,(int)Math.floor(1.f/min/scale0),groups.get(currentTrack.findGroupIndex()));
        }
        else {
            // Weights for the other groups only, summing to 1 when any of them has tracks.
            float[] weight=computeWeights();
            //Remap rm to 0..1 in the smaller range (min..1)
            rm=(rm-min)/(1.f-min);
            float t_min=0.f;
            float t_max=0.f;
            int gIndex=weight.length-1;
            
            // Walks cumulative weights to the first group whose upper bound passes rm. With
            // weights 0.25 and 0.75 and rm 0.5, the bound 0.25 fails and 1.0 passes, giving gIndex
            // 1 with t_min 0.25. If no bound passes, gIndex stays at the last slot.
            for (int i=0;i<weight.length;i++) {
                t_max+=weight[i];
                //Assume rm starts at 0 for the group of states outside the current group.
                
                if (rm<t_max) {
                    gIndex=i;
                    break;
                }
            }
            
            if (gIndex>0) {
                t_min=t_max-weight[gIndex];
            }
            
            // The weight array skips the current group, so slots at or past its index move up by
            // one: with the current group at 1, slot 1 means group 2.
            if (gIndex>=currentTrack.findGroupIndex()) {
                //Adjust for index gap
                gIndex++;
            }
            
            //First, find how much weight will be allocated to a single item in this group.
            float scale0=groupScale(gIndex);
            //Divide the weight for this group up among its states.
            float subweight=t_max-t_min;
            // Rescales rm within the group's slice and multiplies by its count: (0.5-0.25)/0.75 is
            // 0.333, and with 3 tracks scale0 is 1/3, giving 1.
            int sIndex=(int)Math.floor((rm-t_min)/subweight/scale0);
            
            //Clamp to the states count
            if (sIndex>groups.get(gIndex).countEnabled()) {
                sIndex=groups.get(gIndex).countEnabled();
            }
            else if (sIndex<0) {
                sIndex=0;
            }
            
            //Fetch the key at index.
            index=groups.get(gIndex).getKeyAt(sIndex);
            //Hand off for vetting
            index=pickIndex(index,(int)Math.floor(1.f/scale0),groups.get(gIndex));
        }
        
        // Group picks are key ordinals, so indexByKey turns them back into positions in tracks.
        return indexByKey.get(Integer.valueOf(index)).intValue();
    }
    
    /**
     * One slot per group that does not hold the current kind, normalised to sum to 1. The array is
     * sized groups.size()-1, so it relies on exactly one group holding that kind. With counts 1
     * and 3 outside, the weights are 0.25 and 0.75.
     */
    float[] computeWeights() {
        float[] weight=new float[groups.size()-1];
        int total=0;
        int k=0;
        
        for (int i=0;i<groups.size();i++) {
            if (!groups.get(i).containsState(currentTrack.kind)) {
                total+=groups.get(i).countEnabled();
                weight[k]=groups.get(i).countEnabled();
                k++;
            }
        }
        
        // When no other group has tracks, all the weight goes to the first slot.
        if (total==0) {
            weight[0]=1.f;
        }
        else {
            for (int i=0;i<k;i++) {
                weight[i]/=total;
            }
        }
        
        return weight;
    }
    
    /**
     * Makes the pending track current if there is one, otherwise draws one, then draws the next
     * pending track; that draw reads the new current track and the updated history.
     */
    public void advance() {
        if (null!=pendingTrack) advanceToPending();
        else setCurrentTrack(chooseTrack());
        selectPendingTrack();
    }
    
    /**
     * pendingTrack is left pointing at the same track until advance follows with
     * selectPendingTrack.
     */
    public void advanceToPending() {
        currentTrack=pendingTrack;
        currentTrack.progress=0.f;
        currentTrack.restart();
        pushHistory(currentTrack.key);
    }
    
    void selectPendingTrack() {
        setPendingTrack(chooseTrack());
    }
    
    /**
     * Each switch rewinds progress and cursor and records the key, which shifts later chooseTrack
     * draws.
     */
    public void setCurrentTrack(int index) {
        currentTrack=tracks.get(index);
        currentTrack.progress=0.f;
        currentTrack.restart();
        pushHistory(currentTrack.key);
    }
    
    /**
     * Only records the choice; the track is not rewound until it becomes current.
     */
    public void setPendingTrack(int index) {
        pendingTrack=tracks.get(index);
    }
    
    /**
     * Inserts at the front and drops from the end beyond historySize. With size 2 and [5, 3],
     * pushing 7 gives [7, 5]. With historySize 0 the list empties after each push.
     */
    void pushHistory(int key) {
        recentHistory.add(0,Integer.valueOf(key));
        
        for (int i=recentHistory.size();i>historySize;i--) {
            recentHistory.remove(i-1);
        }
    }
    
    /**
     * Add a new track to the track list.
     * Track must have one or more control points.
     * @param key
     * @param kind
     * @param enabled
     */
    public void addTrack(Enum <?> key,int kind,boolean enabled) {
        // Each track's position is its index in tracks. Adding the same key twice points
        // indexByKey at the newer track, while the older one stays in tracks.
        SplineTrack track=new SplineTrack(key.ordinal(),kind,enabled);
        tracks.add(track);
        indexByKey.put(key.ordinal(),tracks.size()-1);
    }
    
    /**
     * Adds the wrapping end points to the idle track and sets its cursor to 2; each call adds two
     * more points, so it belongs after all addIdlePoint calls.
     */
    public void restartIdle() {
        idleTrack.extendEnds();
    }
    
    /**
     * Returns true while the current track is still advancing, or while the idle track is
     * finishing.
     */
    public boolean update(double timeStep) {
        // Adds the step to the current track, starts or steps a blend near the track's end, and
        // moves on when the track ends. A track of kind 3 ends only when its advance returns
        // false. Other kinds end when kind 2 stops advancing, when a chained track stops
        // advancing, or when timeOnTrack reaches duration while not chaining or for kind 1.
        boolean rv=false;
        boolean advanced;
        
        if (!idle) {
            timeOnTrack+=timeStep;
            advanced=currentTrack.advance(timeStep);
            // Time left before a switch, starting from the spline's end; kinds 0 and 1 then take
            // duration-timeOnTrack instead, and a non-chained kind 2 longer than duration takes
            // the smaller of the two.
            float udist=currentTrack.remainingTime();//Default to physical end of spline.
            
            if (!chaining&&currentTrack.kind==2&&duration<currentTrack.getEndTime()) {
                if ((duration-timeOnTrack)<udist) udist=duration-timeOnTrack;
            }
            
            //Trigger a transition if the current time is within the blend threshold of the end time;
            if (currentTrack.kind==1||currentTrack.kind==0) udist=duration-timeOnTrack;//For premade motion
            
            //If distance(track0,track1) big enough
            if (!transitioning&&udist<threshold) {
                // A gap above 1 between the current and pending poses gets a blend; a smaller gap
                // only blends when the track repeats itself and is not kind 0 or 1.
                if (distance(currentTrack,pendingTrack)>1.f) {
                    transitioning=true;
                    transitionPhase=1;
                    transitionTime=0.f;
                }
                else {
                    if (currentTrack.remainingTime()<threshold) {
                        if (currentTrack==pendingTrack) {
                            if (pendingTrack.kind==0|pendingTrack.kind==1) {}
                            else {
                                //Start the preview.
                                transitioning=true;
                                transitionPhase=1;
                                transitionTime=0.f;
                            }
                        }
                    }
                }
            }
            
            // Phase 1 counts blend down toward 0 as the end nears; after the switch timeOnTrack
            // restarts at 0, phase 2 starts and blend climbs back to 1 as timeOnTrack reaches
            // threshold.
            if (transitioning) {
                //Find the blend state
                //How far from the end?
                transitionTime+=timeStep;
                
                // Phase 2 begins once timeOnTrack drops below threshold.
                if (transitionPhase==1&&timeOnTrack<threshold) transitionPhase=2;
                
                if (transitionPhase==2) {
                    //The end is soon.
                    udist=timeOnTrack;
                    
                    // Past the window the blend is complete, so the transition ends with blend
                    // held at 1.
                    if (udist>threshold) {
                        transitioning=false;
                        udist=threshold;
                    }
                }
                
                if (transitionPhase==1) {
                    //The beginning is soon.
                    if (udist<0.f) udist=0.f;
                    // Outside the window, phase 1 shows blend 0.
                    if (udist>threshold) udist=0.f;
                }
                
                // With threshold 0.7 and udist 0.35, blend is 0.5.
                blend=udist/threshold;
                
                // Timeout after 2.1 windows, 1.47 time units at the default threshold, so a blend
                // whose phase 2 is never reached still ends.
                if (transitionTime>threshold*2.1) {
                    transitioning=false;
                    blend=1.f;
                }
            }
            //If the spline track has ended...
            
            if ((currentTrack.kind!=3)&&
                    ((!advanced&&currentTrack.kind==2)||//..and motion recording
                    (chaining&&!advanced)||//..and chained to another track
                    (!chaining||(currentTrack.kind==1))&&timeOnTrack>=duration)||
                    currentTrack.kind==3&&!advanced//..and automatic chain
                    ) {
                
                //Advance to the pending.
                if (stepCount>0) {
                    // The next path entry sits at keyIndices.length-stepCount: with 3 entries and
                    // stepCount 2 that is entry 1, and after the decrement entry 2 becomes
                    // pending. A disabled entry breaks off the path and falls back to the random
                    // draw.
                    if (tracks.get(keyIndices[keyIndices.length-stepCount]).enabled) {
                        setCurrentTrack(keyIndices[keyIndices.length-stepCount]);
                        stepCount--;
                        
                        if (stepCount>0&&tracks.get(keyIndices[keyIndices.length-stepCount]).enabled) {
                            setPendingTrack(keyIndices[keyIndices.length-stepCount]);
                        }
                        else {
                            selectPendingTrack();
                        }
                    }
                    else {
                        //Stop chaining on a disabled track.
                        chaining=false;
                        stepCount=0;
                        advance();
                    }
                }
                else {
                    chaining=false;
                    advance();
                }
                
                // Restarts the duration clock for the new track, which also lets a running
                // transition enter phase 2.
                timeOnTrack=0.f;
            }
        }
        else {
            //if busy playing idle
            
            if (finishing) finishing=idleTrack.advance(timeStep);
            // While idle, update returns true only while finishing keeps the idle track advancing.
            advanced=false;
        }
        
        rv=(finishing||advanced);
        
        return rv;
    }
    
    /**
     * Let the idle track play until it reaches its end.
     */
    public void finish() {
        // Has no effect unless idle; the idle track then plays until its advance reports an end.
        if (idle&&!finishing) {
            //Let the idle track run.
            finishing=true;
        }
    }
    
    public boolean isTransitioning() {
        return transitioning;
    }
    
    /**
     * One key on a track: position and rotation stored with some signs flipped, extras copied, and
     * a time. smooth selects cubic or straight interpolation for the segment that ends at this
     * point.
     */
    private class ControlPoint {
        boolean smooth;
        float[] position=new float[3];
        float[] rotation=new float[3];
        float[] extras;
        float time;
        float tension;
        float bias;
        
        /**
         * Negates position x and y and rotation z on the way in; SplineTrack.sample flips them
         * back on the way out. Copies extras so the caller may reuse its array; null gives an
         * empty array.
         */
        ControlPoint(float[] position,float[] rotation,float[] extras,float time,float tension,float bias) {
            float[] reverse=new float[] {
                -1.f,
                -1.f,
                1.f
            };
            
            for (int i=0;i<3;i++) {
                this.position[i]=position[i]*(reverse[i]);
                this.rotation[i]=rotation[i]*(-reverse[i]);
            }
            
            if (null!=extras) {
                this.extras=new float[extras.length];
                
                for (int i=0;i<extras.length;i++) {
                    this.extras[i]=extras[i];
                }
            }
            else {
                this.extras=new float[0];
            }
            
            this.time=time;
            this.tension=tension;
            this.bias=bias;
            this.smooth=true;
        }
        
        /**
         * With computed true the values are already in stored form, as extendEnds passes them, and
         * are kept as they are. The point is not smooth, so the segment ending here is linear.
         */
        ControlPoint(float[] position,float[] rotation,float[] extras,float time,boolean computed) {
            float[] reverse=new float[] {
                -1.f,
                -1.f,
                1.f
            };
            
            for (int i=0;i<3;i++) {
                if (computed) {
                    this.position[i]=position[i];
                    this.rotation[i]=rotation[i];
                }
                else {
                    this.position[i]=position[i]*(reverse[i]);
                    this.rotation[i]=rotation[i]*(-reverse[i]);
                }
            }
            
            if (null!=extras) {
                this.extras=new float[extras.length];
                
                for (int i=0;i<extras.length;i++) {
                    this.extras[i]=extras[i];
                }
            }
            else {
                this.extras=new float[0];
            }
            
            this.time=time;
            tension=0.f;
            bias=0.f;
            this.smooth=false;
        }
    }
    
    /**
     * Holds control points in time order, a progress time and a cursor into the points. The first
     * and last points serve only as neighbours for the cubic, so extendEnds adds them before
     * sampling.
     */
    private class SplineTrack {
        ArrayList<ControlPoint> points;
        /**
         * Index of the last point, points.size()-1; the segment search stops before it, so it is
         * only read as the far neighbour.
         */
        int pointCount;
        int kind=0;
        /**
         * Index of the point ending the current segment; searches start here and move forward
         * only, so progress should not go backwards without restart.
         */
        int cursor=1;
        /**
         * Cleared by restart; sample reads it when the track has a single point.
         */
        boolean ready;
        /**
         * Longest extras length seen by addPoint; it sizes cache.
         */
        int extraLength;
        int key;
        float[] cache=null;
        boolean enabled=true;
        /**
         * Time along the track, moved by advance and set to 0 by callers before restart.
         */
        float progress=0.f;
        
        void setEnabled(boolean b) {
            enabled=b;
        }
        
        /**
         * Cubic Hermite value between p1 at mu 0 and p2 at mu 1, with end tangents m0 and m1 built
         * from the neighbouring differences. Tension above 0 shortens both tangents; bias weighs
         * the incoming difference against the outgoing one. The time gaps scale the neighbour
         * differences, so uneven key spacing changes the tangents.
         */
        float interpolate(float p0,float p1,float p2,float p3,float t0,float t1,float t2,float t3,float mu,float tension,float bias) {
            float rv=0.f;
            float mu2=mu*mu;
            float mu3=mu2*mu;
            float a0,a1,a2,a3;
            //Tangent
            float m0;
            //Tangent
            float m1;
            float bb1=(1.f+bias);
            float cbb2=(1.f-tension);
            float diff=(p2-p1);
            float diff2=((t2-t1)*(2.f)/(t2-t1));
            float diff3=((t1-t0)*(2.f)/(t2-t1));
            m0=((p1-p0)*bb1*cbb2/diff3+diff*(1.f-bias)*cbb2/diff2);
            diff3=((t3-t2)*(2.f)/(t2-t1));
            m1=(diff*bb1*cbb2/diff2+(p3-p2)*(1.f-bias)*cbb2/diff3);
            // Calculate cubic coefficients
            a0=((2.f)*mu3-(3.f)*mu2+1.f);
            // At mu 0 only a0 is 1, giving p1; at mu 1 only a3 is 1, giving p2, so segments meet
            // at their keys.
            a1=(mu3-(2.f)*mu2+mu);
            a2=(mu3-mu2);
            a3=((-2.f)*mu3+(3.f)*mu2);
            // Interpolated point is a product of this vector and cubic coefficients
            rv=(a0*p1+a1*m0+a2*m1+a3*p2);
            return rv;
        }
        
        /**
         * Finds the first point from cursor whose time is past progress; that point j and the one
         * before bound the segment, and j-2 and j+1 supply the neighbours. a is the fraction
         * through it: times 2 and 4 with progress 3 give 0.5. Returns false when progress is past
         * the last segment, after writing the last point's pose.
         */
        boolean sample(float[] position,float[] rotation,float[] extras) {
            boolean rv=false;
            float[] h=new float[3];
            float[] t=new float[3];
            float[] e0=null;
            
            //Find groups
            for (int j=cursor;j<pointCount;j++) {
                if (points.get(j).time>progress) {
                    //Point is within group.
                    //We need three on each side.
                    float a=(progress-points.get(j-1).time)/(points.get(j).time-points.get(j-1).time);
                    int l=points.get(j-2).extras.length;
                    
                    if (l>points.get(j-1).extras.length) {
                        l=points.get(j-1).extras.length;
                    }
                    
                    if (l>points.get(j).extras.length) {
                        l=points.get(j).extras.length;
                    }
                    
                    e0=new float[l];
                    
                    for (int i=0;i<l;i++) {
                        // Smoothness comes from the later point j.
                        if (points.get(j).smooth) {
                            e0[i]=interpolate(
                                points.get(j-2).extras[i],
                                points.get(j-1).extras[i],
                                points.get(j).extras[i],
                                points.get(j+1).extras[i],
                                points.get(j-2).time,
                                points.get(j-1).time,
                                points.get(j).time,
                                points.get(j+1).time,
                                a,
                                points.get(j).tension,
                                points.get(j).bias
                            );
                        }
                        else {
                            //Just interpolate.
                            e0[i]=(1.f-a)*points.get(j-1).extras[i]+a*points.get(j).extras[i];
                        }
                    }
                    
                    for (int i=0;i<3;i++) {
                        if (points.get(j).smooth) {
                            //Compute from 4 points
                            h[i]=interpolate(
                                points.get(j-2).position[i],
                                points.get(j-1).position[i],
                                points.get(j).position[i],
                                points.get(j+1).position[i],
                                points.get(j-2).time,
                                points.get(j-1).time,
                                points.get(j).time,
                                points.get(j+1).time,
                                a,
                                points.get(j).tension,
                                points.get(j).bias
                            );
                            t[i]=interpolate(
                                points.get(j-2).rotation[i],
                                points.get(j-1).rotation[i],
                                points.get(j).rotation[i],
                                points.get(j+1).rotation[i],
                                points.get(j-2).time,
                                points.get(j-1).time,
                                points.get(j).time,
                                points.get(j+1).time,
                                a,
                                points.get(j).tension,
                                points.get(j).bias
                            );
                        }
                        else {
                            //Just interpolate.
                            h[i]=(1.f-a)*points.get(j-1).position[i]+a*points.get(j).position[i];
                            t[i]=(1.f-a)*points.get(j-1).rotation[i]+a*points.get(j).rotation[i];
                        }
                    }
                    
                    rv=true;
                    cursor=j;
                    break;
                }
            }
            
            // Past the end, the pose holds at the last sampled point, pointCount-1, and its extras
            // go straight to the caller, capped at the caller's length.
            if (!rv) {
                //on fallthrough, sample last
                cursor=pointCount;
                int j=cursor-1;
                //If there are no more produce the last point.
                for (int i=0;i<3;i++) {
                    h[i]=points.get(j).position[i];
                    t[i]=points.get(j).rotation[i];
                }
                
                int l=points.get(j).extras.length;
                
                if (l>extras.length) {
                    l=extras.length;
                }
                
                for (int i=0;i<l;i++) {
                    extras[i]=points.get(j).extras[i];
                }
            }
            // Undoes the sign flips applied when the points were stored.
            rotation[0]=t[0];
            rotation[1]=t[1];
            rotation[2]=-t[2];
            position[0]=-h[0];
            position[1]=-h[1];
            position[2]=h[2];
            
            // Interpolated extras go through cache, which is sized by extraLength and caps how
            // many are written. Extras are written here only when a segment was found.
            if (points.size()>1||(points.size()==1&&!ready)) {
                //Cache extras if available
                if (null==cache) {
                    cache=new float[extraLength];
                }
                
                if (null!=e0) {
                    int l=e0.length;
                    
                    if (l>cache.length) {
                        l=cache.length;
                    }
                    
                    for (int i=0;i<l;i++) {
                        cache[i]=e0[i];
                        extras[i]=cache[i];
                    }
                }
            }
            else {
                if (null==cache) {
                    cache=new float[extraLength];
                }
                
                if (null!=e0) {
                    int l=e0.length;
                    
                    if (l>cache.length) {
                        l=cache.length;
                    }
                    
                    for (int i=0;i<l;i++) {
                        extras[i]=cache[i];
                    }
                }
            }
            
            return rv;
        }
        
        /**
         * Get the current entry in the extras list as an array.
         * @return
         */
        float[] sampleExtras() {
            // Same segment search as sample but always linear between the two bounding points, and
            // it moves the cursor too. The result length is the shortest of three neighbouring
            // extras arrays; past the end it copies the last sampled point.
            float[] rv=new float[0];
            int j=cursor;
            boolean found=false;
            
            for (int i=j;i<pointCount;i++) {
                if (points.get(i).time>progress) {
                    j=i;
                    //Point is within group.
                    //We need three on each side.
                    float a=(progress-points.get(j-1).time)/(points.get(j).time-points.get(j-1).time);
                    int l=points.get(j-2).extras.length;
                    
                    if (l>points.get(j-1).extras.length) {
                        l=points.get(j-1).extras.length;
                    }
                    
                    if (l>points.get(j).extras.length) {
                        l=points.get(j).extras.length;
                    }
                    
                    rv=new float[l];
                    
                    for (int k=0;k<l;k++) {
                        //Just interpolate.
                        rv[k]=(1.f-a)*points.get(j-1).extras[k]+a*points.get(j).extras[k];
                    }
                    
                    cursor=j;
                    found=true;
                    break;
                }
            }
            
            if (!found) {
                //on fallthrough, sample last
                cursor=pointCount;
                j=cursor-1;
                //If there are no more produce the last point.
                int l=points.get(j).extras.length;
                rv=new float[l];
                
                for (int i=0;i<l;i++) {
                    rv[i]=points.get(j).extras[i];
                }
            }
            
            return rv;
        }
        
        /**
         * Same search as sample, returning a new array in the stored sign convention without the
         * flip back; it moves the cursor too.
         */
        float[] samplePosition() {
            float[] rv=new float[3];
            int j=cursor;
            boolean found=false;
            
            for (int i=j;i<pointCount;i++) {
                if (points.get(i).time>progress) {
                    j=i;
                    //Point is within group.
                    //We need three on each side.
                    float a=(progress-points.get(j-1).time)/(points.get(j).time-points.get(j-1).time);
                    
                    for (int k=0;k<3;k++) {
                        if (points.get(j).smooth) {
                            //Compute from 4 points
                            rv[k]=interpolate(
                                points.get(j-2).position[k],
                                points.get(j-1).position[k],
                                points.get(j).position[k],
                                points.get(j+1).position[k],
                                points.get(j-2).time,
                                points.get(j-1).time,
                                points.get(j).time,
                                points.get(j+1).time,
                                a,
                                points.get(j).tension,
                                points.get(j).bias
                            );
                        }
                        else {
                            //Just interpolate.
                            rv[k]=(1.f-a)*points.get(j-1).position[k]+a*points.get(j).position[k];
                        }
                    }
                    
                    cursor=j;
                    found=true;
                    break;
                }
            }
            
            if (!found) {
                //on fallthrough, sample last
                cursor=pointCount;
                j=cursor-1;
                //If there are no more produce the last point.

                for (int i=0;i<3;i++) {
                    rv[i]=points.get(j).position[i];
                }
            }
            
            return rv;
        }
        
        /**
         * Rotation counterpart of samplePosition, also in the stored sign convention.
         */
        float[] sampleRotation() {
            float[] rv=new float[3];
            int j=cursor;
            boolean found=false;
            
            for (int i=j;i<pointCount;i++) {
                if (points.get(i).time>progress) {
                    j=i;
                    //Point is within group.
                    //We need three on each side.
                    float a=(progress-points.get(j-1).time)/(points.get(j).time-points.get(j-1).time);
                    
                    for (int k=0;k<3;k++) {
                        if (points.get(j).smooth) {
                            //Compute from 4 points
                            rv[k]=interpolate(
                                points.get(j-2).rotation[k],
                                points.get(j-1).rotation[k],
                                points.get(j).rotation[k],
                                points.get(j+1).rotation[k],
                                points.get(j-2).time,
                                points.get(j-1).time,
                                points.get(j).time,
                                points.get(j+1).time,
                                a,
                                points.get(j).tension,
                                points.get(j).bias
                            );
                        }
                        else {
                            //Just interpolate.
                            rv[k]=(1.f-a)*points.get(j-1).rotation[k]+a*points.get(j).rotation[k];
                        }
                    }
                    
                    cursor=j;
                    found=true;
                    break;
                }
            }
            
            if (!found) {
                //on fallthrough, sample last
                cursor=pointCount;
                j=cursor-1;
                //If there are no more produce the last point.

                for (int i=0;i<3;i++) {
                    rv[i]=points.get(j).rotation[i];
                }
            }
            
            return rv;
        }
        
        /**
         * Kinds 0, 3 and 4 loop, so the new first point copies the second-to-last one and the new
         * last copies the old second one. Other kinds mirror the second point through the first
         * and the second-to-last through the last, so the end tangents continue the curve.
         */
        void extendEnds() {
            //Add an extra control point at each end so that the first and last
            //segments have neighbors on both sides for the spline.
            float[] p0=new float[3];
            float[] t0=new float[3];
            int j=1;
            int endcount;

            for (int i=0;i<3;i++) {
                if (!(kind==0||kind==3||kind==4)) {
                    //Mirror the second point through the first
                    p0[i]=points.get(0).position[i]*2.f-points.get(j).position[i];
                    t0[i]=points.get(0).rotation[i]*2.f-points.get(j).rotation[i];
                }
                else {
                    //Looping: reuse the second to last point
                    p0[i]=points.get(points.size()-2).position[i];
                    t0[i]=points.get(points.size()-2).rotation[i];
                    
                    // Keeps the borrowed angle within 300 degrees of the one it joins, so a wrap
                    // does not swing the curve: 355 against 10 becomes -5.
                    if ((t0[i]-points.get(0).rotation[i])>=300) {
                        t0[i]=t0[i]-360;
                    }
                    else if ((t0[i]-points.get(0).rotation[i])<=-300) {
                        t0[i]=t0[i]+360;
                    }
                }
            }
            
            if (!(kind==0||kind==3||kind==4)) {
                if (points.get(0).extras.length<points.get(j).extras.length) {
                    endcount=points.get(0).extras.length;
                }
                else {
                    endcount=points.get(j).extras.length;
                }
            }
            else {
                endcount=points.get(points.size()-2).extras.length;
            }
            
            float[] e0=new float[endcount];
            
            for (int i=0;i<e0.length;i++) {
                if (!(kind==0||kind==3||kind==4)) {
                    //Mirror the second point through the first
                    e0[i]=points.get(0).extras[i]*2.f-points.get(j).extras[i];
                }
                else {
                    //Looping: reuse the second to last point
                    e0[i]=points.get(points.size()-2).extras[i];
                }
            }
            
            // The new first point's time is the second-to-last time minus the last, so times 0, 3,
            // 6, 9 give -3, one gap before 0.
            points.add(0,new ControlPoint(p0,t0,e0,points.get(points.size()-2).time-points.get(points.size()-1).time,
                    true));
            // Index of the old last point now that one point has been prepended.
            j=points.size()-1;
            //Compute previous delta and proposed next delta

            for (int i=0;i<3;i++) {
                if (!(kind==0||kind==3||kind==4)) {
                    //Mirror the second to last point through the last
                    p0[i]=((points.get(j).position[i])*2.f-points.get(j-1).position[i]);
                    t0[i]=points.get(j).rotation[i]*2.f-points.get(j-1).rotation[i];
                }
                else {
                    //This is the third point.
                    //Looping: reuse it after the end
                    p0[i]=points.get(2).position[i];
                    t0[i]=points.get(2).rotation[i];
                    
                    if ((t0[i]-points.get(points.size()-1).rotation[i])>=300) {
                        t0[i]=t0[i]-360;
                    }
                    else if ((t0[i]-points.get(points.size()-1).rotation[i])<=-300) {
                        t0[i]=t0[i]+360;
                    }
                }
            }
            
            if (!(kind==0||kind==3||kind==4)) {
                if (points.get(j).extras.length<points.get(j-1).extras.length) {
                    endcount=points.get(j).extras.length;
                }
                else {
                    endcount=points.get(j-1).extras.length;
                }
            }
            else {
                endcount=points.get(2).extras.length;
            }
            
            e0=new float[endcount];
            
            for (int i=0;i<e0.length;i++) {
                if (!(kind==0||kind==3||kind==4)) {
                    //Mirror the second to last point through the last
                    e0[i]=points.get(j).extras[i]*2.f-points.get(j-1).extras[i];
                }
                else {
                    //This is the third point.
                    //Looping: reuse it after the end
                    e0[i]=points.get(2).extras[i];
                }
            }
            
            // The new last point sits after the old last by the time at index 2, the old second
            // point: with times 0, 3, 6, 9 it lands at 12.
            points.add(j+1,new ControlPoint(p0,t0,e0,points.get(j).time+points.get(2).time,
                    true));
            // Cursor 2 is the first segment with two points on its left; pointCount now indexes
            // the added last point, which only serves as a neighbour.
            cursor=2;
            pointCount=points.size()-1;
        }
        
        /**
         * First group holding this track's kind, or 0 when none does.
         */
        int findGroupIndex() {
            int index=0;
            
            for (int i=0;i<groups.size();i++) {
                if (groups.get(i).containsState(kind)) {
                    index=i;
                    break;
                }
            }
            
            return index;
        }
        
        /**
         * Time of the second-to-last point, which after extendEnds is the last real key; kind 1
         * and other unlisted kinds report 0 and rely on duration instead.
         */
        public float getEndTime() {
            return
                (kind==0||kind==3||kind==4||kind==2)?
                points.get(points.size()-2).time:0.f;
        }
        
        /**
         * Kind 4 reports a fixed 10, so update's udist for it starts above the default threshold.
         */
        float remainingTime() {
            float rv=getEndTime()-progress;
            
            if (kind==4) {
                rv=10;
            }
            
            return rv;
        }
        
        /**
         * Puts the cursor back at the first segment; progress is left to the caller.
         */
        public void restart() {
            cursor=2;
            ready=false;
        }
        
        /**
         * Returns false when the track reaches its end, after restarting the cursor. Kinds 0, 3
         * and 4 wrap: end 9 and progress 9.5 become 0.5. Kind 2 returns to 0. Kind 4 still within
         * its range steps the cursor when a key time passes and returns false early, without the
         * restart, while the cursor stays within pointCount.
         */
        boolean advance(double timeStep) {
            boolean rv=true;
            progress+=timeStep;
            
            if ((kind==0||kind==3||kind==4)&&progress>getEndTime()) {
                //Just go to point 3 for this.
                progress=progress-getEndTime();
                rv=false;
            }
            else if (kind==2&&progress>getEndTime()) {
                progress=0.f;
                rv=false;
            }
            else if (kind==4) {
                //Step to next keypoint
                if ((points.get(cursor).time<=progress)&&(progress<getEndTime())) {
                    cursor++;
                    
                    if (cursor<=pointCount) {
                        return false;
                    }
                    
                    progress=progress-getEndTime();
                    rv=false;
                }
            }
            
            if (rv) {}
            else {
                restart();
            }
            
            return rv;
        }
        
        SplineTrack(int key,int kind,boolean enabled) {
            super();
            //@note Splines require at least four points.
            
            this.key=key;
            // The key is stored as the ordinal, the same value that history and groups compare.
            this.kind=kind;
            points=new ArrayList<ControlPoint>(4);
        }
        
        /**
         * Points must arrive in increasing time, since sampling searches forward for the first
         * time past progress.
         */
        void addPoint(float[] position,float[] rotation,float[] extras,float time,float tension,float bias) {
            if (null!=extras&&extraLength<extras.length) {
                extraLength=extras.length;
            }
            
            points.add(new ControlPoint(position,rotation,extras,time,
                    tension,
                    bias));
            pointCount=points.size()-1;
        }
    }
    
    /**
     * A class for keeping track of grouping in states by type.
     */
    private class StateGroup {
        /**
         * Track kinds this group covers; containsState tests against them.
         */
        int[] states;
        /**
         * Snapshot of enabled outer tracks whose kind is in states, taken by refresh.
         */
        ArrayList<SplineTrack> tracks=new ArrayList<SplineTrack>(10);
        
        /**
         * How many enabled states in this group are not in the recent history?
         * @return int
         */
        int countEnabled() {
            // Starts from the list size and subtracts each disabled track and each enabled one
            // whose key is in history: 4 tracks, 1 disabled and 1 recent give 2.
            int rv=tracks.size();
nextTrack:
            for (int i=0;i<tracks.size();i++) {
                if (!tracks.get(i).enabled) {
                    rv--;
                }
                else {
                    for (int j=0;j<recentHistory.size();j++) {
                        if (recentHistory.get(j).intValue()==tracks.get(i).key) {
                            rv--;
                            continue nextTrack;
                        }
                    }
                }
            }
            
            return rv;
        }
        
        /*
         * Key of the enabled state at index, counting past states in the recent history.
         */
        int getKeyAt(int index) {
            // tracks must not be empty, since the fallback reads tracks.get(0); that fallback key
            // is returned when index runs past the enabled tracks.
            int rv=tracks.get(0).key;
            int c=0;
            
            for (int i=0;i<tracks.size();i++) {
                if (tracks.get(i).enabled) {
                    for (int j=0;j<recentHistory.size();j++) {
                        if (recentHistory.get(j).intValue()==tracks.get(i).key) {
                            c--;
                            break;
                        }
                    }
                    
                    if (c==index) {
                        rv=tracks.get(i).key;
                        break;
                    }
                    else {
                        c++;
                    }
                }
            }
            
            return rv;
        }

        /**
         * Keeps the outer list order, so getKeyAt indexes tracks in the order they were added.
         */
        void refresh() {
            tracks.clear();
            
            for (int i=0;i<MotionPlayer.this.tracks.size();i++) {
                if (MotionPlayer.this.tracks.get(i).enabled) {
                    for (int j=0;j<states.length;j++) {
                        if (MotionPlayer.this.tracks.get(i).kind==states[j]) {
                            tracks.add(
                                    MotionPlayer.this.tracks.get(i)
                                    );
                            break;
                        }
                    }
                }
            }
        }
        
        /**
         * Single-kind group; refresh runs at once, so only tracks already added and enabled are
         * taken.
         */
        StateGroup(int state) {
            super();
            states=new int[1];
            states[0]=state;
            refresh();
        }
        
        /*
         * Create a new group out of a list of states.
         */
        StateGroup(int[] states) {
            // Copies the kinds so later changes to the caller's array do not alter the group.
            super();
            this.states=new int[states.length];
            
            for (int i=0;i<this.states.length;i++) {
                this.states[i]=states[i];
            }
            
            refresh();
        }
        
        boolean containsState(int state) {
            boolean rv=false;
            
            for (int i=0;i<states.length;i++) {
                if (states[i]==state) {
                    rv=true;
                    break;
                }
            }
            
            return rv;
        }
    }
}
