/*
 * Holds the game's graphics in static fields and arrays that separate loaders fill. loadImages
 * fills fixed slots of images and cursorImages and the named buff and heart images from
 * /Data/All/. loadFrameImages loads the frame, dot and bones images. initUnits builds unitSprites
 * and animations from unitTable, and readSprites fills sprites from a data stream. Nothing here
 * orders these calls, and each field stays null until its loader has run and reached it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/** Game resources container. **/
public final class Resources {
    //<editor-fold defaultstate="collapsed" desc="resources">
    public static Image buffDmgUp;
    /**
     * The named buff and heart images are set one by one in loadImages, so a failed load earlier
     * in that method leaves all later ones null.
     */
    public static Image buffDmgDown;
    public static Image buffHealUp;
    public static Image buffHealDown;
    public static Image buffAttackUp;
    public static Image buffAttackDown;
    public static Image buffDefUp;
    public static Image buffDefDown;
    public static Image buffSpeedUp;
    public static Image buffSpeedDown;
    public static Image buffMoveUp;
    public static Image buffMoveDown;
    public static Image buffRangeUp;
    public static Image buffRangeDown;
    public static Image dot;
    public static Image grindBones;
    public static Image ramkaFrame;
    public static Image ramkaFrameAlias;
    public static Image buffRegenAdd;
    public static Image buffAcidAdd;
    public static Image buffPoisonAdd;
    public static Image buffAcidRemove;
    public static Image buffPoisonRemove;
    public static Image buffParalyzeRemove;
    public static Image heartAcid;
    public static Image heartRegen;
    public static Image heartStand;
    public static Image heartDisarm;
    public static Image heartProtection;

    /**
     * Fifty slots, indexed 0 to 49, each filled by one fixed file in loadImages. The load order is
     * not slot order.
     */
    public static Image[] images;
    /**
     * Nine cursor images, slots 0 to 8, loaded from the Cursors subfolder.
     */
    public static Image[] cursorImages;
    /**
     * Sized by the count read at the start of the stream in readSprites.
     */
    public static AnimSprite[] sprites;
    /**
     * Parallel to unitTable: index k here, in animations and in unitTable all belong to the same
     * row.
     */
    public static AnimSprite[] unitSprites;
    public static Slot[] animations;
    //</editor-fold>

    /**
     * Loads all graphics. Any loading error silently stops the loading.
     */
    public static void loadImages() {
        //<editor-fold defaultstate="collapsed" desc="loading">
        images = new Image[50];
        // Both arrays are created before any file is read, so after a failed load they still
        // exist, with the slots after the failing file left null.
        cursorImages = new Image[9];
        try {
            // Image.createImage(String) loads a resource by this absolute name from the
            // application's resources.
            final String basePath = "/Data/All/";
            // The call order, not the slot numbers, decides what is left empty on failure: if
            // s_up.png is missing, slots 6 and 14 are already set, while slot 0 and everything
            // loaded after it stay null.
            images[6] = Image.createImage(basePath + "chelovek.png");
            images[14] = Image.createImage(basePath + "cht_cloud.png");
            images[0] = Image.createImage(basePath + "s_up.png");
            images[1] = Image.createImage(basePath + "s_down.png");
            images[2] = Image.createImage(basePath + "s_point.png");
            images[3] = Image.createImage(basePath + "chRam.png");
            images[4] = Image.createImage(basePath + "Clock.png");
            images[5] = Image.createImage(basePath + "lifeBar.png");
            images[7] = Image.createImage(basePath + "battle_button.png");
            images[8] = Image.createImage(basePath + "battle_button_ch.png");
            images[9] = Image.createImage(basePath + "battle_button_an.png");
            images[10] = Image.createImage(basePath + "FriendsCover.png");
            images[11] = Image.createImage(basePath + "EnemysCover.png");
            images[12] = Image.createImage(basePath + "MyCover.png");
            images[13] = Image.createImage(basePath + "ch_stop.png");
            images[15] = Image.createImage(basePath + "str_head.png");

            images[16] = Image.createImage(basePath + "swords2.png");
            images[17] = Image.createImage(basePath + "d1.png");
            images[18] = Image.createImage(basePath + "d3.png");
            images[19] = Image.createImage(basePath + "d4.png");
            images[20] = Image.createImage(basePath + "swords3.png");
            images[21] = Image.createImage(basePath + "post1.png");

            images[22] = Image.createImage(basePath + "aspFire1.png");
            images[23] = Image.createImage(basePath + "aspFire2.png");
            images[24] = Image.createImage(basePath + "aspFire3.png");
            images[25] = Image.createImage(basePath + "aspIce1.png");
            images[26] = Image.createImage(basePath + "aspIce2.png");
            images[27] = Image.createImage(basePath + "aspIce3.png");
            images[28] = Image.createImage(basePath + "atack_icon.png");
            images[29] = Image.createImage(basePath + "layerRage.png");
            images[30] = Image.createImage(basePath + "orientFire.png");
            images[31] = Image.createImage(basePath + "orientIce.png");
            images[32] = Image.createImage(basePath + "orientNorm.png");
            images[33] = Image.createImage(basePath + "post2.png");
            images[34] = Image.createImage(basePath + "post3.png");
            images[35] = Image.createImage(basePath + "n1.png");
            images[36] = Image.createImage(basePath + "n2.png");
            images[37] = Image.createImage(basePath + "n3.png");
            images[38] = Image.createImage(basePath + "n4.png");
            images[39] = Image.createImage(basePath + "n5.png");
            images[40] = Image.createImage(basePath + "n6.png");
            images[41] = Image.createImage(basePath + "CoverChoo.png");

            images[42] = Image.createImage(basePath + "hit_krit.png");
            images[43] = Image.createImage(basePath + "hit_dodge.png");
            images[44] = Image.createImage(basePath + "hit_block.png");

            images[45] = Image.createImage(basePath + "dig_cho_up.png");
            images[46] = Image.createImage(basePath + "dig_cho_down.png");
            images[47] = Image.createImage(basePath + "dig_cho_left.png");
            images[48] = Image.createImage(basePath + "dig_cho_right.png");

            // Slot 49 is the last index of the fifty-slot array, so another image needs a larger
            // array above.
            images[49] = Image.createImage(basePath + "world_map_player.png");
            //cursors
            cursorImages[0] = Image.createImage(basePath + "Cursors/Fist.png");
            cursorImages[1] = Image.createImage(basePath + "Cursors/Hand.png");
            cursorImages[2] = Image.createImage(basePath + "Cursors/Sword.png");
            cursorImages[3] = Image.createImage(basePath + "Cursors/Walk.png");
            cursorImages[4] = Image.createImage(basePath + "Cursors/Jaw.png");
            cursorImages[5] = Image.createImage(basePath + "Cursors/NoWalk.png");
            cursorImages[6] = Image.createImage(basePath + "Cursors/Flag.png");
            cursorImages[7] = Image.createImage(basePath + "Cursors/Rage.png");
            cursorImages[8] = Image.createImage(basePath + "Cursors/Item.png");

            //buffs
            final String buffPath = basePath + "buffs/";
            // Buff images come from the buffs subfolder and load only if every image and cursor
            // before them loaded.
            buffDmgUp = Image.createImage(buffPath + "buff_dmg_u.png");
            buffDmgDown = Image.createImage(buffPath + "buff_dmg_d.png");
            buffHealUp = Image.createImage(buffPath + "buff_heal_u.png");
            buffHealDown = Image.createImage(buffPath + "buff_heal_d.png");
            buffAttackUp = Image.createImage(buffPath + "buff_atack_u.png");
            buffAttackDown = Image.createImage(buffPath + "buff_atack_d.png");
            buffDefUp = Image.createImage(buffPath + "buff_def_u.png");
            buffDefDown = Image.createImage(buffPath + "buff_def_d.png");
            buffSpeedUp = Image.createImage(buffPath + "buff_spd_u.png");
            buffSpeedDown = Image.createImage(buffPath + "buff_spd_d.png");
            buffMoveUp = Image.createImage(buffPath + "buff_move_u.png");
            buffMoveDown = Image.createImage(buffPath + "buff_move_d.png");
            buffRangeUp = Image.createImage(buffPath + "buff_range_u.png");
            buffRangeDown = Image.createImage(buffPath + "buff_range_d.png");

            // The add and remove images follow the up/down pairs, so a failure among the pairs
            // leaves these null too.
            buffRegenAdd = Image.createImage(buffPath + "buff_regen_add.png");
            buffAcidAdd = Image.createImage(buffPath + "buff_acid_add.png");
            buffPoisonAdd = Image.createImage(buffPath + "buff_pois_add.png");
            buffAcidRemove = Image.createImage(buffPath + "buff_acid_rem.png");
            buffPoisonRemove = Image.createImage(buffPath + "buff_pois_rem.png");
            buffParalyzeRemove = Image.createImage(buffPath + "buff_paralize_rem.png");

            //hearts
            heartAcid = Image.createImage(basePath + "hearts/acid.png");
            // The hearts are the last group, so they are set only if every earlier file in this
            // method loaded.
            heartRegen = Image.createImage(basePath + "hearts/regen.png");
            heartStand = Image.createImage(basePath + "hearts/stand.png");
            heartDisarm = Image.createImage(basePath + "hearts/desarm.png");
            heartProtection = Image.createImage(basePath + "hearts/protection.png");
        } catch (Exception e) {
        }
        //</editor-fold>
    }

    /** Animation table: file name, frame delay, frame size. **/
    public static final String unitTable[][] = {
        {"Hand", "500", "16"}, //0
        {"BashR", "150", "16"},
        {"ArrowsR", "10", "16"},
        {"Klac", "95", "16"}, //3
        {"Dead", "333", "24"}, //4
        {"BashL", "150", "16"}, //5
        {"expl", "200", "32"},
        {"ArrowsL", "10", "16"}, //7
        {"APM1", "333", "16"}, //8
        {"APH1", "333", "16"},
        {"Dinar", "333", "8"},
        {"Skull", "333", "8"},
        {"APM2", "333", "16"},
        {"APH2", "333", "16"},
        //ATACK icons
        {"atkSurR", "200", "16"}, //14
        {"atkSurL", "200", "16"}, //15
        {"atkMagR", "200", "16"}, //16
        {"atkMagL", "200", "16"}, //17
        {"atkSwordR", "333", "21"}, //18
        {"atkSwordL", "333", "21"}, //19
        {"atkAxeR", "333", "21"}, //20
        {"atkAxeL", "333", "21"}, //21
        {"atkAsideL", "200", "16"}, //22
        {"atkSnowL", "200", "16"}, //23
        {"atkAsideR", "200", "16"}, //24
        {"atkFireL", "200", "16"}, //25
        {"atkBomb", "200", "16"}, //26
        {"atkRage1L", "200", "16"}, //27
        {"atkHeal", "200", "16"}, //28
        {"atkRage2L", "200", "16"}, //29
        {"atkRage3L", "200", "16"}, //30
        {"atkDeadRune", "200", "16"}, //31
        {"atkLive", "200", "16"}, //32
        //spells animation
        {"archAtkL", "333", "21"}, //33
        {"archAtkR", "333", "21"}, //34
        {"mageAtkL", "333", "29"}, //35
        {"mageAtkR", "333", "29"}, //36
    };

    /**
     * Initializes animations and unit sprites.
     */
    public static void initUnits() {
        // Both arrays get one entry per table row; the table has 37 rows, indices 0 to 36.
        unitSprites = new AnimSprite[unitTable.length];
        animations = new Slot[unitTable.length];

        for (int k = 0; k < unitTable.length; k++) {
            // Column 2 (frame size) is passed before column 1 (frame delay). For example, row 6
            // {"expl", "200", "32"} becomes AnimSprite(32, 200, "/Data/All/expl.png"). A
            // non-numeric entry makes parseInt throw NumberFormatException out of initUnits,
            // leaving later rows unset.
            unitSprites[k] = new AnimSprite(Integer.parseInt(unitTable[k][2]),
                    Integer.parseInt(unitTable[k][1]),
                    "/Data/All/"
                    + unitTable[k][0] + ".png");

            // Each Slot gets the same index k as its sprite and table row, and reset is called on
            // it right after construction, before the next row.
            animations[k] = new Slot(k);

            animations[k].reset();
        }
    }

    /**
     * Reads sprites from the given stream.
     */
    public static void readSprites(DataInputStream in) throws Exception {
        // The first int of the stream is the count. Zero gives an empty array and reads nothing
        // more, and a negative value throws NegativeArraySizeException. The array is assigned
        // before the loop, so an exception partway leaves trailing nulls. Each ImageInfo is built
        // from the same stream, so the records are read back to back in order.
        sprites = new AnimSprite[in.readInt()];
        for (int k = 0; k < sprites.length; k++) {
            sprites[k] = new AnimSprite(new ImageInfo(in));
        }
    }

    /**
     * Loads frame graphics.
     */
    public static void loadFrameImages() {
        //<editor-fold defaultstate="collapsed" desc="loading">
        try {
            // The parentheses are part of the resource file name.
            ramkaFrame = Image.createImage("/Data/All/FullRamka(7x1).png");
            // Both fields hold the same Image object, so anything drawn with either uses the one
            // loaded frame.
            ramkaFrameAlias = ramkaFrame;

            // If the frame file fails, the exception skips these, so dot and grindBones stay null
            // as well.
            dot = Image.createImage("/Data/All/Dot.png");
            grindBones = Image.createImage("/Data/All/GrindBones.png");
        } catch (Exception e) {
        }
        //</editor-fold>
    }
}
