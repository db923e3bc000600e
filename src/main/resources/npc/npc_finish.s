# /npc/npc_finish.s   shared finish entries, runScript(<entry>), handler map
@wolves_done
    main.toCue "Task done: Wolves" 2000 500 true
    main.addMoney 200
    addExp 100
    removeMission 6
end
