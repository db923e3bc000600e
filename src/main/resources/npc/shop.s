# /npc/shop.s       NPC 2
@touch
    main.say "Trader: Have a look." 2 0
    main.toBuyMenu 0 0 0 false           # a b c noWait: waits until the shop closes (result 16)
    main.return
end
