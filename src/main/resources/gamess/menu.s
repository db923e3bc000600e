# /gamess/menu.s    the main menu (handler menu). @init when the menu is built, @main on OK,
# @newGame for an empty save slot or "new game" over a used one.
@init
    setMenuNum 5
    setHelp "2/8 move   5 select"
end

@main
    $i = getSelect                       # highlighted item
    if $i == 0 goto slots
    if $i == 1 goto sound
    if $i == 2 goto help
    if $i == 3 goto more
    setState 5                           # item 4: confirm exit
end
:slots
    setState 3                           # save-slot page; an empty slot runs @newGame
end
:sound
    setState 8                           # volume page
end
:more
    setMore "http://localhost/" true     # url confirm: the link page, opened through platformRequest
end
:help
    setText "Walk with 2/4/6/8. 5 talks, attacks and picks up./nLeft soft key: menu. 7 * # 9: quick slots./n1: fly where the map allows."
end

@newGame
    clearMenu                            # leave the menu layer
    main.initGame                        # new hero, empty bag, no tasks, boxes closed
    map.loadMap "/map/m1.map"            # waits until the map is loaded
    map.setPlayerTo 5 8 false            # col row keepCamera
    # The village; /map/to_m1.s places the same.
    map.mapCanFly false
    map.addNpc 1 "/npc1.sprite" "/npc1.png" "/npc/elder.s" 7 6 1     # id sprite image script col row dir
    map.addNpc 2 "/npc2.sprite" "/npc2.png" "/npc/shop.s" 11 6 1
    map.addNpc 3 "/npc3.sprite" "/npc3.png" "/npc/hunter.s" 15 6 1
    map.addBox 7 0 "/map/box7.s" 19 9                                  # id unused script col row
    map.addBreachObj 20 "/jar.sprite" "jar" "/map/jar20.s" 72 240 0     # id sprite image script x y state
    map.addArrow 9 14 1                                                 # col row kind: damage trap
    map.addScriptTile "/map/scene1.s" 12 18                             # the cutscene cell
    map.showMapName "Village"
    main.showMap                         # ends the loading screen
    map.setControl true                  # player may walk
    main.return                          # gameState 1: triggers and enemies run
end
