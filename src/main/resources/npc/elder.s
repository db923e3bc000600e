# /npc/elder.s      run("touch") when the player touches NPC 1
@touch
    main.say "Elder: You look tired, traveller." 1 0     # text speakerId look
    main.toSelect "Rest here,Ask about the road,Leave"
    $c = main.getSelect
    if $c == 0 goto rest
    if $c == 1 goto road
    main.return
end
:rest
    revertHp 100
    revertMp 100
    main.say "Elder: Sleep well." 1 0
    main.return
end
:road
    main.say "Elder: Wolves roam east of here./nTake care." 1 0
    setHintSite 19 10                    # arrow towards that tile
    main.return
end
