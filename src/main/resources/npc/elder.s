# /npc/elder.s      NPC 1 in the village: speech, a choice and its branches
@touch
    main.say "Elder: Welcome to our village, young one." 1 0     # text speakerId look
    main.toSelect "Rest,Ask about the ogre,Leave"
    $c = main.getSelect
    if $c == 0 goto rest
    if $c == 1 goto ogre
    main.return
end
:rest
    revertHp 100
    revertMp 100
    main.say "Elder: Rest well. Your strength returns." 1 0
    main.return
end
:ogre
    main.say "Elder: An ogre lives in the field. Its door is in the east wall." 1 0
    setHintSite 22 12                    # arrow towards the door
    main.return
end
