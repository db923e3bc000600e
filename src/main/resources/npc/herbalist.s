# /npc/herbalist.s  NPC 3
@touch
    $n = main.getPropNum 3 7             # quest item 7 (mission.db) held
    if $n >= 3 goto handin
    main.toSelectSay "Herbalist: Could you bring me three herbs?" "Yes,No"
    $c = main.getSelect
    if $c != 0 goto bye
    removeMission 5                      # accepting again rebuilds the task instead of doubling it
    addMission 5 "Herbs" "Bring three herbs to the herbalist"
    addMissionProp 5 7 3                 # task, quest item id, count
    setMissionNpc 5 3                    # "!" marker over NPC 3 while the task is listed
:bye
    main.return
end
:handin
    removeMission 5
    main.removeProp 3 7 3
    main.addMoney 200
    addExp 100
    main.say "Herbalist: Just what I needed." 3 0
    main.return
end
