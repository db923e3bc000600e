# /gamess/menu.s
@init
    setMenuNum 4
    setHelp "2/8 move   5 select"
end

@main
    $i = getSelect                       # menu.getSelect: highlighted item
    if $i == 0 goto slots
    if $i == 1 goto sound
    if $i == 2 goto help
    setState 5                           # item 3: confirm exit
end
:slots
    setState 3                           # save-slot page; an empty slot runs @newGame
end
:sound
    setState 8                           # volume page
end
:help
    setText "Walk with 2/4/6/8. 5 talks and attacks./nRight soft key opens the menu."
end

@newGame
    clearMenu                            # leave the menu layer
    main.initGame                        # new hero, empty bag, no tasks, EventQueue cleared
    map.loadMap "/map/m1.map"            # waits until the map is loaded
    map.setPlayerTo 5 8 false            # col row keepCamera
    map.showMapName "Village"
    map.addNpc 1 "/npc1.sprite" "/npc1.png" "/npc/elder.s" 7 6 1    # id sprite image script col row dir
    map.addNpc 2 "/npc2.sprite" "/npc2.png" "/npc/shop.s" 11 6 1
    map.setControl true                  # player may walk
    main.return                          # gameState 1: triggers and enemies run
end
