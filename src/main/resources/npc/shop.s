# /npc/shop.s       NPC 2 in the village: the shop (physic.db items 1 to 2)
@touch
    main.say "Trader: Potions and ethers, fresh today." 2 0
    main.toBuyMenu 2 1 2 false           # type firstId lastId noWait: waits until the shop closes
    main.say "Trader: Come again!" 2 0
    main.return
end
