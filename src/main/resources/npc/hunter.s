# /npc/hunter.s     NPC 3 in the village: gives the three tasks. Taking a task again starts it anew.
@touch
    main.toSelectSay "Hunter: Wolves roam the field. Will you help?" "Wolf hunt,Wolf fangs,Training,Leave"
    $c = main.getSelect
    if $c == 0 goto hunt
    if $c == 1 goto fangs
    if $c == 2 goto train
    main.return
end
:hunt
    removeMission 1
    addMission 1 "Wolf hunt" "Kill three wolves in the field."
    addMissionEnemy 1 1 3                # task enemy count: kill objective on enemy.db 1
    setMissionScript 1 "hunt_done"       # entry of /npc/npc_finish.s
    setMissionNpc 1 3
    main.say "Hunter: Kill three wolves and you will be paid." 3 0
    main.return
end
:fangs
    removeMission 2
    addMission 2 "Wolf fangs" "Bring two wolf fangs."
    addMissionProp 2 1 2                 # task item count: item objective on mission.db 1
    setMissionScript 2 "fangs_done"
    main.say "Hunter: Wolves drop fangs. Bring me two." 3 0
    main.return
end
:train
    removeMission 3
    addMission 3 "Training" "Reach level 2."
    setMissionPlayerLevel 3 2            # level trigger
    setMissionScript 3 "train_done"
    $lv = getPlayerLevel
    runMissionScript $lv                 # finishes at once when the level is already reached
    main.say "Hunter: Reach level 2 and I will teach you to fly." 3 0
    main.return
end
