# /map/to_m1.s      door cell in the field's west wall (map/m2.beve): back to the village
@main
    loadMap "/map/m1.map"
    setPlayerTo 20 12 false
    # The village; /gamess/menu.s @newGame places the same.
    mapCanFly false
    addNpc 1 "/npc1.sprite" "/npc1.png" "/npc/elder.s" 7 6 1
    addNpc 2 "/npc2.sprite" "/npc2.png" "/npc/shop.s" 11 6 1
    addNpc 3 "/npc3.sprite" "/npc3.png" "/npc/hunter.s" 15 6 1
    addBox 7 0 "/map/box7.s" 19 9
    addBreachObj 20 "/jar.sprite" "jar" "/map/jar20.s" 72 240 0
    addArrow 9 14 1
    addScriptTile "/map/scene1.s" 12 18
    showMapName "Village"
    main.showMap
    setControl true
    main.return
end
