/*
 * Holds one inventory item read from the game databases, and the shared player inventory: bag,
 * storage and equipment slot arrays plus gold totals. initialize picks a database table by item
 * type, copies that record's columns into fields and loads the icon sprite. Static helpers then
 * place items in slots, stacking types 2 and 3 by count. Gold is kept both as a total and as type
 * 4 stacks of at most maxGoldStack coins, and changeGold keeps the two in step through the
 * partial-stack counters. equip and use apply an item's numbers to a Monster, and sortBag reorders
 * the bag from index 2 onward.
 */
package unnamed;

public class Actor
extends GameMap {
   /**
    * Item kind that selects the database in initialize: 0 weapon, 1 recovery, 2 physic, 3 mission,
    * 4 gold stack, 5 and 6 description only, 7 head, 8 shoes.
    */
   public byte type = 0;
   public short itemId;
   public byte hitX;
   public byte hitY;
   public byte hitSize;
   public byte swayStep;
   public byte swayOffset;
   public boolean flying;
   public byte bounceLimit;
   public byte iconFrame;
   public byte sparkleDelay;
   public Sprite attachedSprite;
   public String name;
   public short quality;
   public short effect;
   public short requiredLevel;
   /**
    * For a type 4 stack this is the number of coins it holds, which changeGold and removeAt update
    * directly; other types read it from column 4 of their record.
    */
   public int value;
   public short sellValue;
   /**
    * equip adds entry 0 to the hero's attack and assigns entry 1 to bonusAttack outright.
    */
   public short[] attack = new short[2];
   public short weaponClass;
   public byte initValue;
   public short defenseBonus;
   public short agility;
   public short defense;
   /**
    * 1 to 4 choose growHealth, growEnergy, growAttack or growAgility in equip, and the call is
    * given growthAmount, negated on unequip.
    */
   public byte growthType;
   public short growthAmount;
   private String description = "";
   public short healthChange;
   public short energyChange;
   /**
    * Extra bag capacity; resetInventory raises it to at least baseBagSlots and expandBag grows it,
    * and the bag array is re-created with this length.
    */
   public static short bagSize = 0;
   public static byte baseBagSlots = 6;
   public static short storageSize = 18;
   public static Actor[] storage = new Actor[Actor.storageSize];
   public static Actor[] bag = new Actor[Actor.bagSize + Actor.baseBagSlots];
   public static byte equipSlotCount = 4;
   /**
    * Indexed by the slot number callers pass to equip.
    */
   public static Actor[] equipped = new Actor[Actor.equipSlotCount];
   public static byte moneyMultiple = 1;
   public static byte expMultiple = 1;
   public static byte dropMultiple = 1;
   public static boolean autoHealth;
   public static boolean autoEnergy;
   public static int maxGoldStack = 9999;
   /**
    * Running total of bag coins; it must equal the sum of the type 4 stacks in bag, which
    * changeGold and removeAt keep in step.
    */
   public static int bagGold;
   public static int maxGold = 999999;
   public static int storageGold;
   // amount held in the last, not yet full gold stack
   public static int bagPartialGold = 0;
   public static int storagePartialGold = 0;
   public static ResourceTable weaponDb;
   public static ResourceTable physicDb;
   public static ResourceTable recoveryDb;
   public static ResourceTable missionDb;
   public static ResourceTable headDb;
   public static ResourceTable shoesDb;
   public String spriteImage;
   public boolean marked;
   /**
    * Units in this slot; only types 2 and 3 go above 1, up to 99, and removeAt drops the slot when
    * this reaches 0.
    */
   public byte count = 1;
   public boolean equippable;
   /**
    * When set, equip swaps slot contents and use handles effects 8 to 10 without touching hero
    * stats.
    */
   public static boolean suppressEffects;
   public static int bagExpansion;
   public static boolean propSaved;

   /**
    * The superclass gets no scene. The fixed hit box values are kept for every item.
    */
   public Actor() {
      super((GameScene)null);
      this.hitX = 2;
      this.hitY = -3;
      this.hitSize = 4;
   }

   /**
    * Each table getter loads its database file on first call and caches it in a static field, so
    * later calls reuse the same table until clearTableCache.
    */
   public static ResourceTable getPhysicTable() {
      if (physicDb == null)
         physicDb = TextUtil.loadDatabase("/gamedb/physic.db");
      return physicDb;
   }

   public static ResourceTable getWeaponTable() {
      if (weaponDb == null)
         weaponDb = TextUtil.loadDatabase("/gamedb/weapon.db");
      return weaponDb;
   }

   public static ResourceTable getRecoveryTable() {
      if (recoveryDb == null)
         recoveryDb = TextUtil.loadDatabase("/gamedb/recovery.db");
      return recoveryDb;
   }

   public static ResourceTable getHeadTable() {
      if (headDb == null)
         headDb = TextUtil.loadDatabase("/gamedb/head.db");
      return headDb;
   }

   public static ResourceTable getShoesTable() {
      if (shoesDb == null)
         shoesDb = TextUtil.loadDatabase("/gamedb/shoes.db");
      return shoesDb;
   }

   public static ResourceTable getMissionTable() {
      if (missionDb == null)
         missionDb = TextUtil.loadDatabase("/gamedb/mission.db");
      return missionDb;
   }

   /**
    * Must run before an item is used, since every field except the hit box comes from here. amount
    * only matters for gold (type 4), where it becomes the stack's coins. A record that findRecord
    * returns must have enough columns and numeric fields where parsed, or indexing or
    * Integer.parseInt throws.
    */
   public void initialize(int itemType, int id, int amount) {
      this.type = (byte)itemType;
      this.itemId = (short)id;
      int originalAmount = amount;
      if (this.type == 0) {
         byte offset = (byte)Math.abs(amount - 3);
      } else if (this.type == 1) {
         byte offset = (byte)Math.abs(amount - 1);
      }

      switch(itemType) {
      case 0:
         this.equippable = true;
         // Column 0 is not read here; the record is looked up by the id as a string, and columns
         // from 1 on are read in the fixed order below.
         String[] weaponRecord = TextUtil.findRecord(getWeaponTable(), "" + id);
         this.name = weaponRecord[1];
         this.quality = (short)Integer.parseInt(weaponRecord[2]);
         this.requiredLevel = (short)Integer.parseInt(weaponRecord[3]);
         this.value = (short)Integer.parseInt(weaponRecord[4]);
         this.sellValue = (short)Integer.parseInt(weaponRecord[5]);
         // Column 6 must hold at least two comma-separated numbers, one for each attack entry.
         String[] attackValues = TextUtil.split(weaponRecord[6], ',');

         for(int index = 0; index < this.attack.length; ++index) {
            this.attack[index] = (short)Integer.parseInt(attackValues[index]);
            System.out.println("attack[i]  " + this.attack[index]);
         }

         this.defenseBonus = (short)Integer.parseInt(weaponRecord[7]);
         this.description = weaponRecord[8];
         this.iconFrame = (byte)Integer.parseInt(weaponRecord[9]);
         this.spriteImage = weaponRecord[10];
         this.weaponClass = (short)Integer.parseInt(weaponRecord[11]);
         break;
      case 1:
         this.equippable = true;
         String[] recoveryRecord = TextUtil.findRecord(getRecoveryTable(), "" + id);
         this.name = recoveryRecord[1];
         this.quality = (short)Integer.parseInt(recoveryRecord[2]);
         this.requiredLevel = (short)Integer.parseInt(recoveryRecord[3]);
         this.value = (short)Integer.parseInt(recoveryRecord[4]);
         this.sellValue = (short)Integer.parseInt(recoveryRecord[5]);
         this.defense = (short)Integer.parseInt(recoveryRecord[6]);
         this.description = recoveryRecord[7];
         this.iconFrame = (byte)Integer.parseInt(recoveryRecord[8]);
         this.growthType = (byte)Integer.parseInt(recoveryRecord[9]);
         this.growthAmount = (byte)Integer.parseInt(recoveryRecord[10]);
         break;
      case 2:
         String[] physicRecord = TextUtil.findRecord(getPhysicTable(), "" + id);
         this.name = physicRecord[1];
         this.quality = (short)Integer.parseInt(physicRecord[2]);
         this.effect = (short)Integer.parseInt(physicRecord[3]);
         this.value = Integer.parseInt(physicRecord[4]);
         this.sellValue = (short)Integer.parseInt(physicRecord[5]);
         this.description = physicRecord[6];
         this.healthChange = (short)Integer.parseInt(physicRecord[7]);
         this.energyChange = (short)Integer.parseInt(physicRecord[8]);
         this.iconFrame = (byte)Integer.parseInt(physicRecord[9]);
         break;
      case 3:
         String[] missionRecord = TextUtil.findRecord(getMissionTable(), "" + id);
         this.name = missionRecord[1];
         this.effect = (short)Integer.parseInt(missionRecord[2]);
         this.description = missionRecord[3];
         this.iconFrame = (byte)Integer.parseInt(missionRecord[4]);
         break;
      case 4:
         // Gold has no table; the amount is the stack's coins, and the name is a fixed prefix plus
         // that amount.
         this.value = amount;
         this.name = "金钱" + this.value;
         this.description = "金钱";
         this.iconFrame = 1;
         break;
      case 5:
         this.description = "可以增加物品栏数量";
         this.iconFrame = 19;
         break;
      case 6:
         this.description = "任务信息";
         this.iconFrame = 6;
         break;
      case 7:
         this.equippable = true;
         String[] headRecord = TextUtil.findRecord(getHeadTable(), "" + id);
         this.name = headRecord[1];
         this.quality = (short)Integer.parseInt(headRecord[2]);
         this.requiredLevel = (short)Integer.parseInt(headRecord[3]);
         this.value = (short)Integer.parseInt(headRecord[4]);
         this.sellValue = (short)Integer.parseInt(headRecord[5]);
         this.defense = (short)Integer.parseInt(headRecord[6]);
         this.description = headRecord[7];
         this.iconFrame = (byte)Integer.parseInt(headRecord[8]);
         break;
      case 8:
         this.equippable = true;
         String[] shoesRecord = TextUtil.findRecord(getShoesTable(), "" + id);
         this.name = shoesRecord[1];
         this.quality = (short)Integer.parseInt(shoesRecord[2]);
         this.requiredLevel = (short)Integer.parseInt(shoesRecord[3]);
         this.value = (short)Integer.parseInt(shoesRecord[4]);
         this.sellValue = (short)Integer.parseInt(shoesRecord[5]);
         this.agility = (short)Integer.parseInt(shoesRecord[6]);
         this.defense = (short)Integer.parseInt(shoesRecord[7]);
         this.description = shoesRecord[8];
         this.iconFrame = (byte)Integer.parseInt(shoesRecord[9]);
         break;
      default:
         break;
      }

      // Every type shares one goods sprite sheet, and iconFrame picks the animation shown as the
      // icon, so types 5 and 6 get fixed frames above.
      this.sprite = Painter.loadSprite("/goods.sprite", "/goods.png");
      setAnimation(this.iconFrame);
   }

   /**
    * Only the weapon, physic, recovery and mission caches are cleared, so the next getter call for
    * those rereads its file, while head and shoes stay loaded.
    */
   public static void clearTableCache() {
      weaponDb = physicDb = recoveryDb = missionDb = null;
   }

   public static boolean addToStorage(Actor item) {
      return addItem(item, 1);
   }

   public static boolean addToBag(Actor item) {
      return addItem(item, 0);
   }

   /**
    * Builds a fresh item from the source's type, id and initValue, so the bag receives a new
    * object rather than the caller's instance.
    */
   public static boolean addCopyToBag(Actor item) {
      if (item == null)
         return false;
      Actor copy = new Actor();
      copy.initialize(item.type, item.itemId, item.initValue);
      return addItem(copy, 0);
   }

   /**
    * Negative amounts withdraw from the bag; see changeGold for the stack rules.
    */
   public static boolean addGold(int amount) {
      return changeGold(amount, 0);
   }

   /**
    * Adds or removes coins for the bag (target 0) or storage (any other target), updating the
    * total, the type 4 stacks and the partial-stack counter together. Returns false without
    * changes on zero, on a total that would drop below zero, or on a deposit that lacks empty
    * slots; once past those checks it always returns true.
    */
   private static boolean changeGold(int amount, int target) {
      if (amount == 0) {
         System.out.println("添加金钱为0");
         return false;
      }
      Actor[] slots = null;
      int gold = 0;
      int partial = 0;
      if (target == 0) {
         slots = bag;
         gold = bagGold;
         partial = bagPartialGold;
      } else {
         slots = storage;
         gold = storageGold;
         partial = storagePartialGold;
      }

      // The total is only computed locally here; it is stored after the checks below pass, so a
      // rejected call leaves the total unchanged.
      gold += amount;
      if (gold < 0) {
         System.out.println("金钱减少小于0");
         return false;
      }
      // So is a deposit that needs more new stacks than there are empty slots, so that the total
      // never holds gold that no stack holds.
      if (amount > 0) {
         // New stacks are the whole stacks in amount plus one for the leftover, unless the
         // leftover fits into the existing partial stack. Example: amount 12000 with partial 5000
         // gives 1 whole stack and leftover 2001, and 5000 + 2001 = 7001 fits, so one empty slot
         // is needed.
         int needed = amount / maxGoldStack + (amount % maxGoldStack > 0 && (partial == 0 || amount % maxGoldStack + partial > maxGoldStack) ? 1 : 0);
         for(int index = 0; index < slots.length; ++index)
            if (slots[index] == null)
               --needed;
         if (needed > 0)
            return false;
      }
      if (target == 0)
         bagGold = gold;
      else
         storageGold = gold;
      // Java's % keeps the sign of amount, so on withdrawal remainder is negative while fullStacks
      // counts whole stacks to drop.
      int fullStacks = Math.abs(amount) / maxGoldStack;
      int remainder = amount % maxGoldStack;
      boolean splitStack = false;

      for(int index = 0; index < slots.length; ++index) {
         if (fullStacks == 0 && remainder == 0)
            break;
         // Deposit example: slot 0 empty, slot 1 partial 5000, deposit 6000. Slot 0 gets the 1001
         // overflow, remainder becomes 4999, partial becomes 1001 and splitStack is set. Slot 1
         // then fills to 9999, and partial stays 1001.
         if (amount > 0) {
            if (slots[index] == null) {
               if (fullStacks > 0) {
                  slots[index] = new Actor();
                  slots[index].initialize(4, 0, maxGoldStack);
                  --fullStacks;
                  if (fullStacks <= 0 && remainder == 0) {
                     partial = 0;
                     break;
                  }
               } else if (remainder > 0) {
                  // With no partial stack, the leftover starts a new one and the scan ends.
                  if (partial == 0) {
                     slots[index] = new Actor();
                     slots[index].initialize(4, 0, remainder);
                     partial = remainder;
                     break;
                  }

                  // If the leftover fits without overflow, this empty slot is skipped and the scan
                  // goes on to the existing partial stack.
                  if (remainder + partial > maxGoldStack) {
                     int overflow = remainder + partial - maxGoldStack;
                     slots[index] = new Actor();
                     slots[index].initialize(4, 0, overflow);
                     remainder = maxGoldStack - partial;
                     partial = overflow;
                     splitStack = true;
                  }
               }
            } else if (remainder > 0 && slots[index].type == 4 && slots[index].value < maxGoldStack) {
               // Topping up the partial stack. Any excess becomes the new remainder for a later
               // empty slot. splitStack keeps partial pointing at the overflow stack already made.
               slots[index].value += remainder;
               if (slots[index].value >= maxGoldStack) {
                  remainder = slots[index].value - maxGoldStack;
                  slots[index].value = maxGoldStack;
                  if (!splitStack)
                     partial = 0;
               } else {
                  partial = slots[index].value;
                  remainder = 0;
               }
            }
         } else if (slots[index] != null && slots[index].type == 4)
            if (slots[index].value == maxGoldStack) {
               // Withdrawal drops whole full stacks first, one per full stack found, until
               // fullStacks reaches zero.
               if (fullStacks > 0) {
                  slots[index] = null;
                  --fullStacks;
                  if (fullStacks <= 0 && remainder == 0) {
                     partial = 0;
                     break;
                  }
               } else if (remainder < 0) {
                  // With a partial stack present, a full stack only covers the part of the
                  // withdrawal that the partial stack cannot.
                  if (partial != 0 && partial != maxGoldStack) {
                     // Example: full 9999, partial 3000, withdraw 5000. This stack drops to 7999
                     // and becomes the partial, and the 3000 stack is then emptied and removed.
                     if (remainder < -partial) {
                        slots[index].value += remainder + partial;
                        remainder = -partial;
                        partial = slots[index].value;
                        splitStack = true;
                     }
                  } else {
                     slots[index].value += remainder;
                     partial = slots[index].value;
                     remainder = 0;
                  }
               }
            } else {
               // remainder is negative here. A stack that reaches zero or less is removed, and its
               // shortfall carries to the next gold stack.
               slots[index].value += remainder;
               if (slots[index].value <= 0) {
                  remainder = slots[index].value;
                  slots[index] = null;
                  if (!splitStack)
                     partial = 0;
               } else {
                  partial = slots[index].value;
                  remainder = 0;
               }
            }
      }

      // The counter is written back only at the end because partial tracks changes during the
      // scan.
      if (target == 0)
         bagPartialGold = partial;
      else
         storagePartialGold = partial;

      return true;
   }

   /**
    * Places an item in the bag (target 0) or storage, and returns false if the item is null or
    * there is no room.
    */
   private static boolean addItem(Actor item, int target) {
      if (item == null)
         return false;
      // Gold is never stored as the given object; it is turned into coins and restacked.
      if (item.type == 4)
         return changeGold(item.value, target);
      Actor[] slots = null;
      if (target == 0)
         slots = bag;
      else
         slots = storage;
      // Physic and mission items first join the first matching stack below 99, adding one unit
      // whatever the given item's count.
      if (item.type == 2 || item.type == 3) {
         for(int index = 0; index < slots.length; ++index)
            if (slots[index] != null && slots[index].type == item.type && slots[index].itemId == item.itemId && slots[index].count < 99) {
               ++slots[index].count;
               return true;
            }
      }

      // Otherwise the object itself goes into the first empty slot.
      for(int index = 0; index < slots.length; ++index)
         if (slots[index] == null) {
            slots[index] = item;
            return true;
         }

      return false;
   }

   public static void removeBagSlot(int slot) {
      removeAt(bag, slot, 0);
   }

   /**
    * Removes one unit from a slot; an index outside the array throws. Gold stacks have count 1, so
    * the whole stack goes.
    */
   private static void removeAt(Actor[] slots, int slot, int target) {
      if (slots[slot] != null) {
         // Gold removal also lowers the matching total. Removing a non-full stack clears the
         // partial counter, since that stack was the partial one.
         if (slots[slot].type == 4)
            if (target == 0) {
               bagGold -= slots[slot].value;
               if (slots[slot].value != maxGoldStack)
                  bagPartialGold = 0;
            } else {
               storageGold -= slots[slot].value;
               if (slots[slot].value != maxGoldStack)
                  storagePartialGold = 0;
            }

         --slots[slot].count;
         if (slots[slot].count <= 0)
            slots[slot] = null;
      }
   }

   /**
    * Item factory; count is passed as initialize's amount, which only type 4 uses.
    */
   public static Actor createItem(int type, int id, int count) {
      Actor item = new Actor();
      item.initialize(type, id, count);
      return item;
   }

   /**
    * Removes a single unit from the first matching slot only.
    */
   public static void removeFromBag(int type, int id) {
      for(int index = 0; index < bag.length; ++index) {
         if (bag[index] != null && bag[index].type == type && bag[index].itemId == id) {
            removeBagSlot(index);
            break;
         }
      }

   }

   /**
    * Gold shows its description with the coin amount, types 5 and 6 show only the description, and
    * the rest show name, then description.
    */
   public String describe() {
      if (this.type == 4)
         return this.description + this.value;
      else
         return this.type != 5 && this.type != 6 ? this.name + ":" + this.description : this.description;
   }

   /**
    * Puts item into equipped[slot], or clears the slot when item is null. The old item's bonuses
    * are reversed and the new one's applied, unless suppressEffects is set. Returns false, leaving
    * everything unchanged, when the hero's level is below the item's requiredLevel.
    */
   public static boolean equip(Monster hero, int slot, Actor item) {
      if (item != null && hero.level < item.requiredLevel)
         return false;
      // Reverses the stat bonuses and growth of the item being replaced before the new one is
      // applied. bonusAttack is set outright rather than summed, so it is cleared here.
      if (equipped[slot] != null && !suppressEffects) {
         hero.attack -= equipped[slot].attack[0];
         hero.bonusAttack = 0;
         hero.defense -= equipped[slot].defense;
         hero.defenseBonus -= equipped[slot].defenseBonus;
         hero.agility -= equipped[slot].agility;
         switch(equipped[slot].growthType) {
         case 1:
            hero.growHealth(-equipped[slot].growthAmount);
            break;
         case 2:
            hero.growEnergy(-equipped[slot].growthAmount);
            break;
         case 3:
            hero.growAttack(-equipped[slot].growthAmount);
            break;
         case 4:
            hero.growAgility(-equipped[slot].growthAmount);
            break;
         default:
            break;
         }
      }

      // The slot changes even with suppressEffects set; only the stat updates are skipped.
      equipped[slot] = item;
      TextUtil.log("人物等级：________________________" + hero.level);
      if (item != null) {
         TextUtil.log("装备等级：_________________________" + equipped[slot].requiredLevel);
         if (hero.level < equipped[slot].requiredLevel)
            return false;
         if (!suppressEffects) {
            hero.attack += item.attack[0];
            // Assigned outright, matching the clearing done on unequip.
            hero.bonusAttack = item.attack[1];
            hero.defense += item.defense;
            hero.defenseBonus += item.defenseBonus;
            hero.agility += item.agility;
            switch(equipped[slot].growthType) {
            case 1:
               hero.growHealth(equipped[slot].growthAmount);
               break;
            case 2:
               hero.growEnergy(equipped[slot].growthAmount);
               break;
            case 3:
               hero.growAttack(equipped[slot].growthAmount);
               break;
            case 4:
               hero.growAgility(equipped[slot].growthAmount);
               break;
            default:
               break;
            }

            // Only weapons change the hero's look. The current animation is saved and animation 8
            // is set while sprites are swapped, then the saved animation is restored.
            if (equipped[slot].type == 0) {
               int animation = hero.getAnimation();
               hero.setAnimation(8);
               // Sprites are reloaded only when the weapon's image differs from the one the hero
               // already shows.
               if (Painter.getImageId(item.spriteImage) != hero.topSprite.imageId) {
                  Painter.releaseImage(hero.topSprite.imageId);
                  Painter.releaseImage(hero.backSprite.imageId);
                  if (hero.flyHigh)
                     hero.setFrontSprite(Painter.loadSprite("/flyb.sprite", item.spriteImage));
                  else
                     hero.setFrontSprite(Painter.loadSprite("/sword.sprite", item.spriteImage));

                  // The back sprite image id is 20 plus the last character of the weapon's image
                  // name read as a digit ('0' is 48). For example, a name ending in "3" gives 23.
                  hero.backSprite.imageId = (short)(20 + (item.spriteImage.charAt(item.spriteImage.length() - 1) - 48));
                  Painter.loadSprite(hero.backSprite.imageId);
                  Painter.releaseSpriteFile(item.spriteImage);
               }

               hero.setAnimation(animation);
            }
         }
      }

      return true;
   }

   /**
    * Applies an item's effect to the hero and returns true for any non-null item. It does not
    * remove the item or change its count.
    */
   public static boolean use(Monster hero, Actor item) {
      if (item == null) {
         System.out.println("使用空的物品");
         return false;
      }
      // For effects 8 to 10 both changes apply. The floating number shows the health change for 9
      // and 10 and the energy change for 8.
      switch(item.effect) {
      case 8:
      case 9:
      case 10:
         if (!suppressEffects) {
            hero.changeHealth(item.healthChange);
            hero.changeEnergy(item.energyChange);
            if (item.effect == 9 || item.effect == 10)
               hero.addFloatingText(item.healthChange, false, false);
            else if (item.effect == 8)
               hero.addFloatingText(item.energyChange, false, false);
         }
         break;
      case 11:
      default:
         break;
      case 12:
         // Effect 12 heals or harms by healthChange depending on TextUtil.randomInt(100) being
         // below 50, and it ignores suppressEffects.
         if (TextUtil.randomInt(100) < 50) {
            hero.changeHealth(item.healthChange);
            hero.addFloatingText(item.healthChange, false, false);
         } else {
            hero.changeHealth(-item.healthChange);
            hero.addFloatingText(-item.healthChange, false, false);
         }
         break;
      case 13:
         // Effect 13 only raises the flag for MenuScreen2 to act on.
         MenuScreen2.revivalFlag = true;
      }

      return true;
   }

   /**
    * Sums units across every matching bag slot, so split stacks of types 2 and 3 are all counted.
    */
   public static int countItems(int type, int id) {
      int count = 0;

      for(int index = 0; index < bag.length; ++index) {
         if (bag[index] != null && bag[index].type == type && bag[index].itemId == id)
            count += bag[index].count;
      }

      return count;
   }

   /**
    * Each unit adds six slots. Existing items are copied to the same indices of the new array.
    * Example: bagSize 12 and expandBag(2) give a 24-slot bag.
    */
   public static void expandBag(int slots) {
      Actor[] old = bag;
      bagSize = (short)(bagSize + slots * 6);
      bag = new Actor[bagSize];
      System.arraycopy(old, 0, bag, 0, old.length);
   }

   public static void resetInventory() {
      // The base bag size becomes 12 from here on.
      baseBagSlots = 12;
      // bagSize already holds the capacity that GameScene.loadGame read from the global record (0
      // before any record or game), so the base slots are only the least it gets.
      bagSize = (short)Math.max(bagSize, baseBagSlots);
      // All arrays are new and the gold counters are zeroed together, so totals and stacks start
      // consistent.
      storage = new Actor[storageSize];
      bag = new Actor[bagSize];
      equipped = new Actor[equipSlotCount];
      bagGold = storageGold = bagPartialGold = storagePartialGold = 0;
   }

   /**
    * True only when no bag slot is null.
    */
   public static boolean isBagFull() {
      for(int index = 0; index < bag.length; ++index)
         if (bag[index] == null)
            return false;

      return true;
   }

   public static int countEmptySlots() {
      int empty = 0;

      for(int index = 0; index < bag.length; ++index)
         if (bag[index] == null)
            ++empty;

      return empty;
   }

   /**
    * Sorts only from index 2; slots 0 and 1 are never moved.
    */
   public static void sortBag() {
      // Every pass below stops at the first null, so the compaction must run first.
      int start = 2;

      // move items forward into empty slots
      for(int last = bag.length - 1; last >= start; --last)
         if (bag[last] != null)
            for(int free = start; free < last; ++free)
               if (bag[free] == null) {
                  // Each item from the back moves into the first empty slot before it. After that
                  // its old slot is null, so later matches in this inner loop only copy null.
                  bag[free] = bag[last];
                  bag[last] = null;
               }

      // order by descending type
      for(int index = start + 1; index < bag.length && bag[index] != null && bag[index - 1] != null; ++index) {
         // Insertion step: a slot whose type is larger than its predecessor's is shifted left past
         // smaller types.
         if (bag[index].type > bag[index - 1].type) {
            Actor moving = bag[index];

            int target;
            for(target = index - 1; target > start - 1 && bag[target] != null && bag[target].type < moving.type; --target)
               bag[target + 1] = bag[target];

            bag[target + 1] = moving;
         }
      }

      // move the leading gold stacks behind the other items
      int firstOther = start;
      int otherCount = start;
      boolean hasGold = false;

      // Counts the gold run starting at index 2 and the non-gold items after it. If the item at
      // index 2 is not gold, nothing moves. Example: gold at 2 and 3, others at 4 to 6 and null at
      // 7 give firstOther 4 and otherCount 3.
      for(int index = start; index <= bag.length; ++index) {
         if (index == bag.length || bag[index] == null) {
            otherCount = index - firstOther;
            break;
         }

         if (!hasGold && bag[index].type != 4) {
            firstOther = index;
            if (index == start)
               break;

            hasGold = true;
         }
      }

      // Rotates the run: the other items shift down to index 2 and the gold stacks follow them. In
      // the example the others end at 2 to 4 and the gold at 5 and 6.
      if (hasGold) {
         Actor[] goldStacks = new Actor[firstOther - start];

         for(int index = 0; index < goldStacks.length; ++index)
            goldStacks[index] = bag[index + start];

         for(int index = 0; index < otherCount; ++index)
            bag[index + start] = bag[firstOther + index];

         for(int index = 0; index < goldStacks.length; ++index) {
            bag[otherCount + index + start] = goldStacks[index];
         }
      }

      // within the same type, order by ascending id
      for(int index = start + 1; index < bag.length && bag[index] != null && bag[index - 1] != null; ++index) {
         // Shifts an item left only across its own type, so the type grouping made above is kept.
         if (bag[index].type == bag[index - 1].type && bag[index].itemId < bag[index - 1].itemId) {
            Actor moving = bag[index];

            int target;
            for(target = index - 1; target > start - 1 && bag[target] != null && bag[target].type == moving.type && bag[target].itemId > moving.itemId; --target)
               bag[target + 1] = bag[target];

            bag[target + 1] = moving;
         }
      }

   }

   /**
    * Draws nothing until initialize has loaded the sprite.
    */
   public void draw(int x, int y, int depth) {
      if (this.sprite != null)
         this.sprite.draw(x, y, depth, null);

   }
}
