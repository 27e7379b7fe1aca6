import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen
{

    private static GameApp app;
    public static byte mode;
    private byte buttonIcon;
    static boolean animRiseNormU = true;

    private String[] hudStats;

    private byte editRow = 0;
    public int width;
    public static int originX;
    private static int originY;
    public static int state;
    private short selection;
    public static byte subMode;

    public static int[] itemIds = new int[ItemCatalog.entries.length];
    public static int borderColor = 9733731;
    public static int colorFill = 16707526;
    public static int shadowColor = 3089152;
    public static int colorOutline = 4268032;
    public static int innerColor = 4666624;

    private int padding = 7;

    public boolean centerPanel;
    private boolean changed;
    public int folderInfoPage;

    private static int panelHeight = 99 + 57;

    private int setBonus;
    private int bonusAtk;
    private int bonusDef;
    private int bonusSpd;
    private int basePoints;


    private void drawTabs( Graphics g )
    {

        int tabW = Resources.image[app.MENU3].getWidth();
        int tabH = Resources.image[app.MENU3].getHeight() / 6;

        for ( int i = 0; i < Strings.tabLabels.length; i++ )
        {
            int x = originX + ( ( width - ( tabW * Strings.tabLabels.length + 6 ) ) >> 1 ) + ( tabW + 1 ) * i;

            if ( state == i + 1 )
            {
                g.setColor( colorFill );
            } else
            {
                g.setColor( borderColor );
            }
            g.setClip( x, originY + padding, tabW, tabH );
            g.fillRect( x, originY + padding, tabW, tabH );

            g.drawImage( Resources.image[app.MENU3], x, originY + padding - tabH * i, 0 );

        }

    }

    private void drawSelector( Graphics g ){

        drawUnitList( g, ( byte ) state );

        int tabH = Resources.image[app.MENU3].getHeight() / 6;

        int selectorY = originY + padding + tabH + 1;
        if ( state == 3 )
        {
            int[] actions = new int[] { 0, 4, 6, 7, 8, 5, 9, 10 };

            for ( int i = 0; i < actions.length; i++ )
            {
                g.setClip( originX + 7, selectorY + ( Resources.image[app.MENU14].getHeight() - 1 ) * i, Resources.image[app.MENU14].getWidth() / 11, Resources.image[app.MENU14].getHeight() );

                g.drawImage( Resources.image[app.MENU14], originX + 7 - Resources.image[app.MENU14].getWidth() / 11 * actions[i], selectorY + ( Resources.image[app.MENU14].getHeight() - 1 ) * i, 0 );

            }
            if ( mode == 1 )
            {

                g.setClip( originX + 5, selectorY - 2 + ( Resources.image[app.MENU14].getHeight() - 1 ) * buttonIcon, Resources.image[app.MENU17].getWidth(), Resources.image[app.MENU17].getHeight() );

                g.drawImage( Resources.image[app.MENU17], originX + 5, selectorY - 2 + ( Resources.image[app.MENU14].getHeight() - 1 ) * buttonIcon, 0 );

                g.setClip( originX + 34, selectorY + 3 + ( Resources.image[app.MENU14].getHeight() - 1 ) * buttonIcon, Resources.image[app.MENU16].getWidth(), Resources.image[app.MENU16].getHeight() >> 3 );

                g.drawImage( Resources.image[app.MENU16], originX + 34, selectorY + 3 + ( Resources.image[app.MENU14].getHeight() - 1 ) * buttonIcon - ( Resources.image[app.MENU16].getHeight() >> 3 ) * buttonIcon, 0 );

            }

            return;

        }
        if ( state == 2 )
        {

            int currentAct;
            if ( editRow == 0 )
            {
                currentAct = buttonIcon;
            } else
            {
                int[] actions;
                actions = new int[] { 4, 6, 7, 8, 5, };
                currentAct = actions[editRow - 1];
            }
            g.setClip( originX + 7, selectorY, Resources.image[app.MENU14].getWidth() / 11, Resources.image[app.MENU14].getHeight() );

            g.drawImage( Resources.image[app.MENU14], originX + 7 - Resources.image[app.MENU14].getWidth() / 11 * currentAct, selectorY, 0 );

        }
    }

    // Compares the item under the cursor with what the unit has equipped, or shows a text instead.
    private void drawItemPanel( Graphics g, Item item, int unitIndex )
    {
        Resources.image[app.MENU3].getHeight();
        int baseY = originY + padding + ( Hud.rowHeight + 2 ) * 3 + 20;
        int centerX = ( 240 - Hud.saveMenu.width >> 1 ) + 5;
        int slotIndex = 0;
        int category = -1;
        int[][] moveIndices = new int[][] { { 1, 2, 5 }, { 1, 2, 5 }, { 1, 2, 5 }, { 1, 2, 5 }, { 2, 3, 4 },{ 6, 2, 1 },{ 6, 3, 4 }, { 1, 3, 5 }, { 3, 4, 1 } };
        int compareStatus = 0;
        int statValue = 0;
        g.setClip( 0, 0, 240, 320 );

        g.setColor( colorOutline );
        g.fillRect( centerX, baseY, 113, panelHeight - ( Hud.rowHeight + 2 ) * 3 - 10 );

        g.setColor( innerColor );
        g.fillRect( centerX + 1, baseY + 1, 111, panelHeight - ( Hud.rowHeight + 2 ) * 3 - 12 );
        if ( item == null )
        {
            return;
        }
        if ( PartyData.items[itemIds[Hud.saveMenu.selectedIndex]].baseType >= 59 && PartyData.items[itemIds[Hud.saveMenu.selectedIndex]].baseType <= 70 )
        {
            Hud.scrollText( Hud.textPainter );

            g.setClip( centerX + 1, baseY + 1, 111, panelHeight - ( Hud.rowHeight + 2 ) * 3 - 12 );

            Hud.textPainter.paint( g, centerX + 1, baseY + 1 - Hud.scrollOffset );
            return;

        }


        switch ( item.baseType )
        {
            case 0 :
                category = 0;
                slotIndex = 0;
                break;
            case 6 :
                category = 1;
                slotIndex = 0;
                break;
            case 12 :
                category = 2;
                slotIndex = 0;
                break;
            case 18 :
                category = 3;
                slotIndex = 0;
                break;
            case 24 :

                if ( item.getCategory() == 24 || item.getCategory() == 26 )
                {
                    category = 0;
                    slotIndex = 0;
                } else if ( item.getCategory() == 25 )
                {
                    category = 1;
                    slotIndex = 0;
                } else if ( item.getCategory() == 28 )
                {
                    category = 2;
                    slotIndex = 0;
                } else
                {
                    slotIndex = 0;
                }
                break;
            case 29 :
                category = 4;
                slotIndex = 1;
                break;
            case 41 :
                category = 6;
                slotIndex = 2;
                break;
            case 47 :
                category = 7;
                slotIndex = 3;
                break;
            case 53 :
                category = 8;
                slotIndex = 4;
                break;
            case 35 :
                category = 5;
                slotIndex = 5;
                break;
            default :
                break;

        }

        if ( category == 0 && unitIndex == 0 || category == 1 && unitIndex == 3 || category == 2 && unitIndex == 1 || category == 3 && unitIndex == 2 || category == 4 || category == 5 || category == 6 || category == 7 || category == 8 )
        {
            if ( PartyData.levels[unitIndex] < PartyData.items[itemIds[Hud.saveMenu.selectedIndex]].slot )
            {

                if ( changed )
                {
                    Hud.textPainter.setText( Strings.itemTexts[15] );
                    Hud.resetScroll();
                    changed = false;
                }

                Hud.scrollText( Hud.textPainter );
                g.setClip( centerX + 1, baseY + 1, 111, panelHeight - ( Hud.rowHeight + 2 ) * 3 - 12 );
                Hud.textPainter.paint( g, centerX + 1, baseY + 1 - Hud.scrollOffset );
                return;
            } else
            {
                for ( int i = 0; i < moveIndices[category].length; i++ )
                {

                    if ( i == 0 )
                    {
                        if ( getAttackDiff( unitIndex, ( byte ) slotIndex,false ) == 0 )
                        {
                            compareStatus = 1;
                        } else if ( getAttackDiff( unitIndex, ( byte ) slotIndex,false ) < 0 )
                        {
                            compareStatus = 2;
                        } else
                        {
                            compareStatus = 0;
                        }

                        if ( category > 3 && category != 7 )
                        {
                            if ( category == 4 )
                            {
                                statValue = PartyData.agility[unitIndex] + getAttackDiff( unitIndex, ( byte ) slotIndex,false );
                            } else if ( category == 5 || category == 6 )
                            {
                                statValue = PartyData.vitality[unitIndex] + getAttackDiff( unitIndex, ( byte ) slotIndex,false );
                            } else if ( category == 8 )
                            {
                                statValue = PartyData.defense[unitIndex] + getAttackDiff( unitIndex, ( byte ) slotIndex,false );
                            }
                        } else
                        {
                            statValue = PartyData.attack[unitIndex] + getAttackDiff( unitIndex, ( byte ) slotIndex,false );
                        }
                    } else if ( i == 1 )
                    {
                        if ( getDefenseDiff( unitIndex, ( byte ) slotIndex,false ) == 0 )
                        {
                            compareStatus = 1;
                        } else if ( getDefenseDiff( unitIndex, ( byte ) slotIndex,false ) < 0 )
                        {
                            compareStatus = 2;
                        } else
                        {
                            compareStatus = 0;
                        }


                        if ( category > 3 && category != 5 )
                        {
                            if ( category == 4 || category == 6 || category == 7 )
                            {
                                statValue = PartyData.defense[unitIndex] + getDefenseDiff( unitIndex, ( byte ) slotIndex,false );
                            } else if ( category == 8 )
                            {
                                statValue = PartyData.magic[unitIndex] + getDefenseDiff( unitIndex, ( byte ) slotIndex,false );
                            }
                        } else
                        {
                            statValue = PartyData.agility[unitIndex] + getDefenseDiff( unitIndex, ( byte ) slotIndex,false );
                        }
                    } else if ( i == 2 )
                    {

                        if ( getHealthDiff( unitIndex, slotIndex ) == 0 )
                        {
                            compareStatus = 1;
                        } else if ( getHealthDiff( unitIndex, slotIndex ) < 0 )
                        {
                            compareStatus = 2;
                        } else
                        {
                            compareStatus = 0;
                        }

                        if ( category > 3 && category != 7 )
                        {
                            if ( category == 4 || category == 6 )
                            {
                                statValue = PartyData.magic[unitIndex] + getHealthDiff( unitIndex, slotIndex );
                            } else if ( category == 5 || category == 8 )
                            {
                                statValue = PartyData.attack[unitIndex] + getHealthDiff( unitIndex, slotIndex );
                            }
                        } else
                        {
                            statValue = PartyData.critical[unitIndex] + getHealthDiff( unitIndex, slotIndex );
                        }
                    }

                    g.setClip( centerX + 2, baseY + 3 + ( Resources.image[app.MENU10].getHeight() / 7 + 4 ) * i, Resources.image[app.MENU10].getWidth(), Resources.image[app.MENU10].getHeight() / 7 );

                    g.drawImage( Resources.image[app.MENU10], centerX + 2, baseY + 3 + ( Resources.image[app.MENU10].getHeight() / 7 + 4 ) * i - Resources.image[app.MENU10].getHeight() / 7 * moveIndices[category][i], 0 );

                    g.setClip( centerX + 7 + Resources.image[app.MENU10].getWidth(), baseY + 5 + ( Resources.image[app.MENU10].getHeight() / 7 + 4 ) * i, Resources.image[app.MENU6].getWidth() / 3, Resources.image[app.MENU6].getHeight() );

                    g.drawImage( Resources.image[app.MENU6], centerX + 7 + Resources.image[app.MENU10].getWidth() - Resources.image[app.MENU6].getWidth() / 3 * compareStatus, baseY + 5 + ( Resources.image[app.MENU10].getHeight() / 7 + 4 ) * i, 0 );


                    NumberRenderer.drawNumber( g, Resources.image[app.MENU4], statValue, centerX + 30 + Resources.image[app.MENU10].getWidth(), baseY + 6 + ( Resources.image[app.MENU10].getHeight() / 7 + 4 ) * i, Resources.image[app.MENU4].getWidth() / 13, 0, 17 );


                }

                return;
            }
        }  else
        {

            if ( changed )
            {
                Hud.textPainter.setText( Strings.itemTexts[16] );
                Hud.resetScroll();
                changed = false;
            }
            Hud.scrollText( Hud.textPainter );

            g.setClip( centerX + 1, baseY + 1, 111, panelHeight - ( Hud.rowHeight + 2 ) * 3 - 12 );

            Hud.textPainter.paint( g, centerX + 1, baseY + 1 - Hud.scrollOffset );
            return;

        }
    }

    // With mode set, the attack of the equipped item; otherwise the selected item's attack minus the equipped one's.
    private static int getAttackDiff( int unitIndex, byte slot, boolean mode )
    {
        int result;
        int itemIndex;
        if ( mode )
        {
            itemIndex = PartyData.equipment[unitIndex][slot ];
        } else
        {
            itemIndex = itemIds[Hud.saveMenu.selectedIndex];
        }


        result = 0 + PartyData.items[itemIndex].power;


        if ( PartyData.items[itemIndex].baseType >= 29 && PartyData.items[itemIndex].baseType != 47 )
        {
            if ( PartyData.items[itemIndex].upgradeLevel >= 5 )
            {
                result += result * PartyData.items[itemIndex].speed / 100;
            }
        } else
        {
            if ( PartyData.items[itemIndex].upgradeLevel >= 7 )
            {
                result += result * PartyData.items[itemIndex].luck / 100;
            }
        }


        if ( mode )
        {
            return result;
        }
        if ( PartyData.equipment[unitIndex][slot] == -1 )
        {
            return result;
        } else
        {
            int compareResult = 0 + PartyData.items[PartyData.equipment[unitIndex][slot]].power;

            if ( PartyData.items[PartyData.equipment[unitIndex][slot]].baseType >= 29 && PartyData.items[PartyData.equipment[unitIndex][slot]].baseType != 47 )
            {
                if ( PartyData.items[PartyData.equipment[unitIndex][slot]].upgradeLevel >= 5 )
                {
                    compareResult += compareResult * PartyData.items[PartyData.equipment[unitIndex][slot]].speed / 100;
                }
            } else
            {
                if ( PartyData.items[PartyData.equipment[unitIndex][slot]].upgradeLevel >= 7 )
                {
                    compareResult += compareResult * PartyData.items[PartyData.equipment[unitIndex][slot]].luck / 100;
                }
            }
            return result - compareResult;
        }
    }

    // Same as getAttackDiff, for the defense value.
    private static int getDefenseDiff( int unitIndex, byte slot, boolean mode )
    {
        int result;
        int itemIndex;
        if ( mode )
        {
            itemIndex = PartyData.equipment[unitIndex][slot ];
        } else
        {
            itemIndex = itemIds[Hud.saveMenu.selectedIndex];
        }


        result = 0 + PartyData.items[itemIndex].defense;


        if ( PartyData.items[itemIndex].baseType >= 29 && PartyData.items[itemIndex].baseType != 47 )
        {
            if ( PartyData.items[itemIndex].upgradeLevel >= 7 )
            {
                result += result * PartyData.items[itemIndex].luck / 100;
            }
        } else
        {
            if ( PartyData.items[itemIndex].upgradeLevel >= 5 )
            {
                result += result * PartyData.items[itemIndex].speed / 100;
            }
        }

        if ( mode )
        {
            return result;
        }
        if ( PartyData.equipment[unitIndex][slot] == -1 )
        {
            return result;
        } else
        {
            int compareResult = 0 + PartyData.items[PartyData.equipment[unitIndex][slot]].defense;

            if ( PartyData.items[PartyData.equipment[unitIndex][slot]].baseType >= 29 && PartyData.items[PartyData.equipment[unitIndex][slot]].baseType != 47 )
            {
                if ( PartyData.items[PartyData.equipment[unitIndex][slot]].upgradeLevel >= 7 )
                {
                    compareResult += compareResult * PartyData.items[PartyData.equipment[unitIndex][slot]].luck / 100;
                }
            } else
            {
                if ( PartyData.items[PartyData.equipment[unitIndex][slot]].upgradeLevel >= 5 )
                {
                    compareResult += compareResult * PartyData.items[PartyData.equipment[unitIndex][slot]].speed / 100;
                }
            }
            return result - compareResult;
        }
    }

    // The extra bonus only counts from upgrade level 10 on.
    private static int getHealthDiff( int unitIndex, int slot )
    {
        int result = 0;
        int itemIndex = itemIds[Hud.saveMenu.selectedIndex];
        if ( PartyData.items[itemIndex].upgradeLevel >= 10 )
        {
            result += PartyData.items[itemIndex].extraBonus;
        }

        if ( PartyData.equipment[unitIndex][slot] == -1 )
        {
            return result;
        } else
        {
            int compareResult = 0;
            if ( PartyData.items[PartyData.equipment[unitIndex][slot]].upgradeLevel >= 10 )
            {
                compareResult += PartyData.items[PartyData.equipment[unitIndex][slot]].extraBonus;
            }
            return result - compareResult;
        }
    }


    private static String buildItemDescription( Item item )
    {
        String description = "%n%";
        short category;
        String atkStr;
        String defStr;
        String spdStr;
        String luckStr;
        String extraStr;
        if ( ( category = item.getCategory() ) < 29 )
        {
            atkStr = Strings.itemTexts[5];
            defStr = Strings.itemTexts[1];
            spdStr = Strings.itemTexts[11];
            luckStr = Strings.itemTexts[10];
            extraStr = Strings.itemTexts[8];
        } else if ( category >= 29 && category < 35 )
        {
            atkStr = Strings.itemTexts[1];
            defStr = Strings.itemTexts[6];
            spdStr = Strings.itemTexts[11];
            luckStr = Strings.itemTexts[12];
            extraStr = Strings.itemTexts[7];
        } else if ( category >= 35 && category < 41 )
        {
            atkStr = Strings.itemTexts[0];
            defStr = Strings.itemTexts[1];
            spdStr = Strings.itemTexts[13];
            luckStr = Strings.itemTexts[11];
            extraStr = Strings.itemTexts[10];
        } else if ( category >= 41 && category < 47 )
        {
            atkStr = Strings.itemTexts[0];
            defStr = Strings.itemTexts[6];
            spdStr = Strings.itemTexts[13];
            luckStr = Strings.itemTexts[12];
            extraStr = Strings.itemTexts[7];
        } else if ( category >= 47 && category < 53 )
        {
            atkStr = Strings.itemTexts[5];
            defStr = Strings.itemTexts[6];
            spdStr = Strings.itemTexts[12];
            luckStr = Strings.itemTexts[10];
            extraStr = Strings.itemTexts[8];
        } else
        {
            atkStr = Strings.itemTexts[6];
            defStr = Strings.itemTexts[7];
            spdStr = Strings.itemTexts[12];
            luckStr = Strings.itemTexts[14];
            extraStr = Strings.itemTexts[10];
        }

        if ( category < 59 )
        {
            description = new StringBuffer( "%n%%c1%" ).append( Strings.itemTexts[20] ).append( item.slot ).append( "%c%" ).append( "%n%" ).toString();
        }
        if ( item.power > 0 )
        {
            description = new StringBuffer( String.valueOf( description ) ).append( atkStr ).append( item.power ).toString();
        }
        if ( item.defense > 0 )
        {
            description = new StringBuffer( String.valueOf( description ) ).append( "%n%" ).append( defStr ).append( item.defense ).toString();
        }
        if ( item.speed > 0 )
        {
            description = new StringBuffer( String.valueOf( description ) ).append( "%n%" ).append( spdStr ).append( item.speed ).append( "%" ).toString();
        }
        if ( item.luck > 0 )
        {
            description = new StringBuffer( String.valueOf( description ) ).append( "%n%" ).append( luckStr ).append( item.luck ).append( "%" ).toString();
        }
        if ( item.extraBonus > 0 )
        {
            description = new StringBuffer( String.valueOf( description ) ).append( "%n%" ).append( extraStr ).append( item.extraBonus ).toString();
        }
        return description;
    }

    private static void drawTitleBox( Graphics g, int x, int y, int stringIndex )
    {
        g.setClip( 0, 0, 240, 320 );
        g.setColor( 16777215 );
        g.fillRect( x, y, 80, Resources.image[app.MENU2].getHeight() );
        g.setColor( shadowColor );
        g.fillRect( x + 1, y + 1, 78, Resources.image[app.MENU2].getHeight() - 2 );
        g.setClip( x, y, Resources.image[app.MENU2].getWidth() / 3, Resources.image[app.MENU2].getHeight() );
        g.drawImage( Resources.image[app.MENU2], x - ( Resources.image[app.MENU2].getWidth() / 3 << 1 ), y, 0 );
        NumberRenderer.drawNumber( g, Resources.image[app.MENU4], stringIndex, x + Resources.image[app.MENU2].getWidth() / 3 + ( 80 - Resources.image[app.MENU2].getWidth() / 3 >> 1 ), y + ( Resources.image[app.MENU2].getHeight() - Resources.image[app.MENU4].getHeight() >> 1 ), Resources.image[app.MENU4].getWidth() / 13, 0, 17 );

    }

    public static void drawArrow( Graphics g, int arrowIndex, int leftX, int rightX, int y, int direction )
    {
        if ( direction == 1 )
        {
            g.setClip( leftX, y, Resources.image[arrowIndex].getWidth() / 3, Resources.image[arrowIndex].getHeight() );
            g.drawImage( Resources.image[arrowIndex], leftX, y, 0 );
        } else
        {
            if ( direction == 2 )
            {
                g.setClip( rightX, y, Resources.image[arrowIndex].getWidth() / 3, Resources.image[arrowIndex].getHeight() );
                g.drawImage( Resources.image[arrowIndex], rightX - Resources.image[arrowIndex].getWidth() / 3, y, 0 );
            }
        }
    }

    private void showScore(){

        mode = 0;
        int scrollAreaY = 320 - ( Hud.rowHeight * 3 + ( Hud.rowHeight >> 1 ) );
        Hud.textPainter.setSize( 220, scrollAreaY );
        Hud.textPainter.setFont( Hud.font );
        Hud.textPainter.setColor( 16777215 );
        setBonus = 0;
        bonusAtk = 0;
        bonusDef = 0;
        bonusSpd = 0;
        basePoints = app.basePoints;
        if ( QuestLog.quests[7].state == 4 )
        {
            setBonus += 1;
        }
        if ( QuestLog.quests[10].state == 4 )
        {
            setBonus += 1;
        }
        if ( QuestLog.quests[41].state == 4 )
        {
            setBonus += 1;
        }
        if ( QuestLog.quests[24].state == 4 )
        {
            setBonus += 1;
        }
        if ( QuestLog.quests[26].state == 4 )
        {
            setBonus += 1;
        }
        if ( QuestLog.quests[32].state == 4 )
        {
            setBonus += 1;
        }
        if ( QuestLog.quests[39].state == 4 )
        {
            setBonus += 1;
        }
        if ( QuestLog.quests[30].state == 4 )
        {
            setBonus += 1;
        }
        if ( QuestLog.quests[37].state == 4 )
        {
            setBonus += 1;
        }
        setBonus *= 300;
        for ( int index = 50; index < 115; index++ )
        {
            if ( QuestLog.quests[index].state == 4 )
            {
                bonusAtk += 1;
            }
        }
        bonusAtk *= 100;
        for ( int team = 0; team < 4; team++ )
        {
            for ( int slot = 0; slot < 6; slot++ )
            {
                if ( PartyData.equipment[team][slot] != -1 )
                {
                    bonusDef += ( PartyData.items[PartyData.equipment[team][slot]].upgradeLevel - 1 );
                }
            }
        }
        bonusDef *= 100;
        for ( int u = 0; u < PartyData.levels.length; u++ )
        {
            if ( PartyData.levels[u] > 1 )
            {
                bonusSpd += PartyData.levels[u];
            }
        }
        bonusSpd *= 10;
        Hud.textPainter.setText( TextUtil.format( Strings.scoreTemplates[0], new String[]{
            new StringBuffer( String.valueOf( setBonus + bonusAtk + bonusDef + bonusSpd + basePoints ) ).toString(), new StringBuffer( String.valueOf( setBonus ) ).toString(), new StringBuffer( String.valueOf( bonusAtk ) ).toString(), new StringBuffer( String.valueOf( bonusDef ) ).toString(), new StringBuffer( String.valueOf( bonusSpd ) ).toString(),
            new StringBuffer( String.valueOf( basePoints ) ).toString() } ) );
        Hud.resetScroll();

    }

}
