# /npc/npc_finish.s   shared task finish entries (handler map); they run beside the game and never
# call main.return.
@hunt_done
    removeMission 1
    main.toCue "Task done: Wolf hunt. +100 gold" 2000 500 true
    main.addMoney 100
    addExp 40
end
@fangs_done
    removeMission 2                      # first, so that the next bag change cannot finish it again
    main.removeProp 3 1 2
    main.toCue "Task done: Wolf fangs. +Cloth Armour" 2000 500 true
    main.gainProp 1 1 0 1
    addExp 30
end
@train_done
    removeMission 3
    isCanFly true
    main.toCue "Task done: Training. Key 1 flies where the map allows." 2000 500 true
end
