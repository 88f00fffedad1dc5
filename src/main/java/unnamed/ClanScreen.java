/*
 * Drives several server-backed clan menus from one class and picks its behaviour by
 * super.menuId: 48 is the player's own clan menu, 80 the list of all clans, 94 a list of clan
 * rows and 95 the entries of the row chosen on 94. getVisibleItems sends the request for the current
 * screen, reads the reply into fields and the item Vector, and hides entries the player cannot
 * use. selectOption and onSelect later index the arrays that load filled, so loading must come
 * first. The static flags and selectedClanId outlive an instance and carry state into the screen
 * it opens.
 */
package unnamed;

import java.util.Vector;

public final class ClanScreen extends MenuScreen {

	private String clanName;
	/**
	 * Static, so the text survives reopening screen 48; it is only replaced when the reply says
	 * the clan is not open, and it is shown as item 4.
	 */
	private static String clanInfo = "";
	/**
	 * When this is empty, item 6 shows a no-events message instead of a list.
	 */
	private static String clanEvents = "";

	/**
	 * Detail texts parallel to the menu items, shifted by one because item 0 is a header, so item
	 * i shows clanList[i - 1].
	 */
	public String[] clanList;
	private String clanDescription;

	/**
	 * One row per entry on screen 94: [0] the id as decimal text, [1] the display name, [2] "true"
	 * or "false" for whether the row can be opened, [3] the info text. No header is added, so the
	 * row index equals the menu index.
	 */
	private String[][] clanRows;

	/**
	 * Static because screen 94 writes it and the new screen 95 instance reads it when it sends its
	 * request.
	 */
	private static int selectedClanId;

	private String selectedClanName;
	
	public static int clanRank;
	
	/**
	 * These flags are filled from the screen 48 reply in fixed wire order; when the player is not
	 * in a clan only inClan is read and the others keep their earlier values.
	 */
	public static boolean inClan;
	public static boolean isLeader;
	public static boolean canInvite;
	public static boolean canEditText;
	public static boolean canKick;
	public static boolean canUseTreasury;
	public static boolean canDonate;
	public static boolean isOpen;
	public static boolean isFrozen;

	public ClanScreen(int x, int y, int width, int height, String[] items) {
		super(x, y, width, height, items);
	}

	public ClanScreen(int mode, int id, String title) {
		// Screen 48 takes its per-item help texts from one pipe-separated string, one segment per
		// menu item.
		super(mode, id, title);
		if(super.menuId == 48) {
			options = GameClient.splitByBar("Создай свой клан и стань его лидером! Цена |О нас|Для действий, выбери героя из списка|Кто просится в твой клан.|Казна|Переведи часть своего золота в общую казну клана|События|Уйти из клана навсегда|Посмотри список всех кланов, которые есть в Последнем Пределе");
		}

	}

	/**
	 * Sets the info panel text for the highlighted item; the screen 80 check sits outside the
	 * else-if chain, but the ids differ, so at most one branch runs.
	 */
	@Override
	public final void selectOption(int index) {
		if(super.menuId == 94) {
			showMessage(clanRows[index][3]);
		} else if(super.menuId == 95) {
			if(index == 0) {
				showMessage(selectedClanName);
			} else {
				showMessage(clanList[index - 1]);
			}
		} else if(super.menuId == 48) {
			switch(index) {
			case 0:
				// Item 0 text is built in steps: the price GameClient.buildCost, then a perk list with
				// GameClient.shieldCost placed before the trade-tax percent text.
				String text = (new StringBuffer()).append("Создай свой клан и стань его лидером! Цена ").append(GameClient.buildCost).toString();
				text = (new StringBuffer()).append(text).append("\u0269\r" + "Преимущества клана: ").append("\r- всего ").append(GameClient.shieldCost).toString();
				text = (new StringBuffer()).append(text).append("% налог на торговлю в клане").append("\r- делёж трофеев").append("\r- общий клановый приват").append("\r- призыв друга к себе").append("\r- помощь при нападении").toString();
				showMessage(text);
				break;
			case 1:
				showMessage(clanName);
				break;
			case 2:
			case 3:
			case 5:
			// Items 2, 3, 5 and any higher index fall back to the base text.
			default:
				super.selectOption(index);
				break;
			case 4:
				showMessage(clanInfo);
				break;
			case 6:
				if(clanEvents.length() > 0) {
					showMessage((new StringBuffer()).append("События в клане:\r").append(clanEvents).toString());
				} else {
					showMessage("Событий в клане не было");
				}
				break;
			}
		}

		if(super.menuId == 80) {
			String text;
			if(index == 0) {
				text = "Список всех кланов Последнего Предела";
			} else {
				text = clanList[index - 1];
			}

			showMessage(text);
		}

	}

	@Override
	public final Vector getVisibleItems() {
		Vector items = super.getVisibleItems();
		Packet packet;
		int result;
		if(super.menuId == 48) {
			GameClient.loadingIndicator.show(false, true);
			GameClient.loadingIndicator.setProgress(10);
			packet = new Packet();

			try {
				packet.output.writeInt(4410000);
				GameClient.sendPacket(packet);
				// a successful reply carries the request code plus one
				if((result = packet.input.readInt()) == 4410001) {
					// Shows every item first so that hides from an earlier load do not persist.
					clearHidden();
					inClan = packet.input.readBoolean();
					if(inClan) {
						hideItem(0);
						isLeader = packet.input.readBoolean();
						canInvite = packet.input.readBoolean();
						canEditText = packet.input.readBoolean();
						canKick = packet.input.readBoolean();
						canUseTreasury = packet.input.readBoolean();
						isOpen = packet.input.readBoolean();
						isFrozen = packet.input.readBoolean();
						canDonate = packet.input.readBoolean();
						// The info and event strings are only in the reply for a clan that is not
						// open; for an open one, items 3, 4 and 6 are hidden.
						if(!isOpen) {
							clanInfo = packet.input.readUTF();
							clanEvents = packet.input.readUTF();
						} else {
							hideItem(3);
							hideItem(4);
							hideItem(6);
						}

						// Leaders do not get item 7, the leave entry handled in onSelect.
						if(isLeader) {
							hideItem(7);
						}

						// Read only to keep the stream aligned; the value is discarded.
						packet.input.readUTF();
						clanName = packet.input.readUTF();
						setInt("shareExp", packet.input.readInt());
						setInt("shareMon", packet.input.readInt());
						clanRank = packet.input.readInt();
						clanDescription = packet.input.readUTF();
					} else {
						// Outside a clan, items 1 to 7 hide, which leaves item 0 (create a clan)
						// and item 8 (the clan list).
						hideItem(1);
						hideItem(2);
						hideItem(3);
						hideItem(4);
						hideItem(5);
						hideItem(6);
						hideItem(7);
					}

					// The item Vector is fetched again after the flags and hides are applied,
					// replacing the one taken at the start.
					items = super.getVisibleItems();
				} else {
					screen.handleCurrent();
				}
			} catch (Exception e) { }

			ProgressBar.resetAll();
		}

		if(super.menuId == 80) {
			GameClient.loadingIndicator.show(false, true);
			GameClient.loadingIndicator.setProgress(10);
			packet = new Packet();

			try {
				packet.output.writeInt(6400000);
				GameClient.sendPacket(packet);
				if((result = packet.input.readInt()) == 6400001) {
					int count = packet.input.readInt();
					items.addElement("Список кланов:");
					clanList = new String[count];

					for(int i = 0; i < count; ++i) {
						// Each entry is a premium flag, a display name and a detail string;
						// premium names get a leading marker character, which onSelect strips.
						boolean premium = packet.input.readBoolean();
						if(premium) {
							items.addElement((new StringBuffer()).append("\u0384").append(packet.input.readUTF()).toString());
						} else {
							items.addElement(packet.input.readUTF());
						}

						clanList[i] = packet.input.readUTF();
					}
				} else {
					screen.handleCurrent();
				}
			} catch (Exception e) { }

			ProgressBar.resetAll();
		}

		if(super.menuId == 95) {
			GameClient.loadingIndicator.show(false, true);
			GameClient.loadingIndicator.setProgress(10);
			packet = new Packet();

			try {
				packet.output.writeInt(8220000);
				// The id chosen on screen 94 is sent so that the reply is for that row.
				packet.output.writeInt(selectedClanId);
				GameClient.sendPacket(packet);
				if((result = packet.input.readInt()) == 8220001) {
					String header = packet.input.readUTF();
					selectedClanName = packet.input.readUTF();
					int count = packet.input.readInt();
					// The header becomes item 0, and selectedClanName is its info text.
					items.addElement(header);
					clanList = new String[count];

					for(int i = 0; i < count; ++i) {
						items.addElement(packet.input.readUTF());
						clanList[i] = packet.input.readUTF();
					}
				} else {
					screen.handleCurrent();
				}
			} catch (Exception e) { }

			ProgressBar.resetAll();
		}

		if(super.menuId == 94) {
			GameClient.loadingIndicator.show(false, true);
			GameClient.loadingIndicator.setProgress(10);
			packet = new Packet();

			try {
				packet.output.writeInt(8210000);
				GameClient.sendPacket(packet);
				if((result = packet.input.readInt()) == 8210001) {
					int count = packet.input.readInt();
					clanRows = new String[count][4];

					for(int i = 0; i < count; ++i) {
						// All four fields are stored as strings; the boolean becomes "true" or
						// "false", which onSelect compares against.
						clanRows[i][0] = String.valueOf(packet.input.readInt());
						clanRows[i][1] = String.valueOf(packet.input.readUTF());
						clanRows[i][2] = String.valueOf(packet.input.readBoolean());
						clanRows[i][3] = String.valueOf(packet.input.readUTF());
						items.addElement(clanRows[i][1]);
					}
				} else {
					screen.handleCurrent();
				}
			} catch (Exception e) { }

			ProgressBar.resetAll();
		}

		return items;
	}

	public final void onOpen() {
	}

	/**
	 * Handles confirmation results on screen 48, where accepted is the player's answer. Commands
	 * 104 to 109 reach the server only when accepted; 107 to 109 then open screen 51 at its first
	 * tab, and the rest reload screen 48.
	 */
	public final void onKey(int command, boolean accepted) throws Exception {
		if(super.menuId == 48) {
			Packet packet;
			switch(command) {
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
				if(accepted) {
					GameClient.sendTownAction(command);
				}

				if(command != 107 && command != 108 && command != 109) {
					if(command == 106) {
						showScreen(48);
					} else {
						showScreen(48);
					}
				} else {
					setInt("menu51Ind", 0);
					showScreen(51);
				}
				break;
			case 115:
				// The answer is sent even when declined, a notice appears only on 6600001, and
				// screen 48 always reopens.
				GameClient.loadingIndicator.setProgress(10);
				packet = new Packet();

				try {
					packet.writeInt(6600000);
					packet.output.writeBoolean(accepted);
					GameClient.sendPacket(packet);
					int result = packet.input.readInt();
					if(result == 6600001) {
						GameClient.battleScreen.showMessage("Принято", 3000);
					}
				} catch (Exception e) { }

				ProgressBar.resetAll();
				showScreen(48);
				break;
			case 1051:
				// Only when accepted is the 4491000 reply loaded into GameClient.battlefield; screen 48
				// reopens either way.
				if(accepted) {
					GameClient.loadingIndicator.setProgress(10);
					packet = new Packet();

					try {
						packet.writeInt(4491000);
						GameClient.sendPacket(packet);
						int result = packet.input.readInt();
						if(result == 4491001) {
							GameClient.battlefield.load(packet.input);
						}
					} catch (Exception e) { }

					ProgressBar.resetAll();
				}

				showScreen(48);
			}
		}

	}

	/**
	 * Sends entered text as 4460000 when accepted. Only a 4460001 reply reloads GameClient.battlefield
	 * and reopens screen 48, while a cancel reopens screen 48 directly.
	 */
	public final void onKeyText(int id, boolean accepted, String text) throws Exception {
		if(super.menuId == 48) {
			if(accepted) {
				GameClient.loadingIndicator.show(false, true);
				GameClient.loadingIndicator.setProgress(10);
				Packet packet = new Packet();

				try {
					packet.writeInt(4460000);
					packet.output.writeUTF(text);
					GameClient.sendPacket(packet);
					int result = packet.input.readInt();
					if(result == 4460001) {
						GameClient.battlefield.load(packet.input);
						showScreen(48);
					}
				} catch (Exception e) { }

				ProgressBar.resetAll();
			} else {
				showScreen(48);
			}
		}

	}

	/**
	 * Always returns true. On screen 80, item 0 is the header and is skipped; on 94, only rows
	 * flagged "true" open screen 95; on 48, the index picks the action.
	 */
	public final boolean onSelect(int index) throws Exception {
		if(super.menuId == 80 && index != 0) {
			String selected = getItemStrings()[index];
			// Strips the premium marker so the stored name is the plain clan name.
			if(selected.startsWith("\u0384")) {
				selected = selected.substring(1);
			}

			setString("cur_sel_clan", selected);
			showScreen(81);
		}

		if(super.menuId == 94 && clanRows[index][2].equals("true")) {
			selectedClanId = Integer.parseInt(clanRows[index][0]);
			showScreen(95);
		}

		if(super.menuId == 48) {
			switch(index) {
			case 0:
				// Creating a clan needs battlefield.level of at least GameClient.repairCost and crystals
				// of at least GameClient.buildCost; with buildCost 500 and 499 crystals, the shortage
				// message shows and the menu stays.
				if(GameClient.battlefield.level < GameClient.repairCost) {
					MenuScreen.showToast((new StringBuffer()).append("Нужно быть уровня ").append(GameClient.repairCost).toString());
					return true;
				}

				if(GameClient.battlefield.crystals < GameClient.buildCost) {
					MenuScreen.showToast("Не хватает кристаллов!");
					return true;
				}

				showScreen(49);
				break;
			case 1:
				// Only leaders or members with canEditText can open the editor, which starts with
				// the current clanDescription.
				if(!isLeader && !canEditText) {
					return true;
				}

				setStringAt("\r\rНапиши текст о клане", clanDescription, 4);
				break;
			case 2:
				// Items 2 and 3 open screen 51 on different tabs through menu51Ind, 0 and 2.
				setInt("menu51Ind", 0);
				showScreen(51);
				break;
			case 3:
				setInt("menu51Ind", 2);
				showScreen(51);
				break;
			case 4:
			case 6:
			default:
				break;
			case 5:
				showScreen(79);
				break;
			case 7:
				// Leaving goes through a confirmation with command 104, which onKey then
				// sends.
				showConfirm(104, "Ты действительно хочешь покинуть Клан?");
				return true;
			case 8:
				showScreen(80);
			}
		}

		return true;
	}
}
