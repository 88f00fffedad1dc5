/*
 * Drives several server-backed clan menus from one class and picks its behaviour by
 * super.screenId: 48 is the player's own clan menu, 80 the list of all clans, 94 a list of clan
 * rows and 95 the entries of the row chosen on 94. loadClanData sends the request for the current
 * screen, reads the reply into fields and the item Vector, and hides entries the player cannot
 * use. fillItemText and onSelect later index the arrays that load filled, so loading must come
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
		if(super.screenId == 48) {
			descriptions = Game.splitPipe("Создай свой клан и стань его лидером! Цена |О нас|Для действий, выбери героя из списка|Кто просится в твой клан.|Казна|Переведи часть своего золота в общую казну клана|События|Уйти из клана навсегда|Посмотри список всех кланов, которые есть в Последнем Пределе");
		}

	}

	/**
	 * Sets the info panel text for the highlighted item; the screen 80 check sits outside the
	 * else-if chain, but the ids differ, so at most one branch runs.
	 */
	@Override
	public final void fillItemText(int index) {
		if(super.screenId == 94) {
			setInfoText(clanRows[index][3]);
		} else if(super.screenId == 95) {
			if(index == 0) {
				setInfoText(selectedClanName);
			} else {
				setInfoText(clanList[index - 1]);
			}
		} else if(super.screenId == 48) {
			switch(index) {
			case 0:
				// Item 0 text is built in steps: the price Game.buildCost, then a perk list with
				// Game.shieldCost placed before the trade-tax percent text.
				String text = (new StringBuffer()).append("Создай свой клан и стань его лидером! Цена ").append(Game.buildCost).toString();
				text = (new StringBuffer()).append(text).append("\u0269\r" + "Преимущества клана: ").append("\r- всего ").append(Game.shieldCost).toString();
				text = (new StringBuffer()).append(text).append("% налог на торговлю в клане").append("\r- делёж трофеев").append("\r- общий клановый приват").append("\r- призыв друга к себе").append("\r- помощь при нападении").toString();
				setInfoText(text);
				break;
			case 1:
				setInfoText(clanName);
				break;
			case 2:
			case 3:
			case 5:
			// Items 2, 3, 5 and any higher index fall back to the base text.
			default:
				super.fillItemText(index);
				break;
			case 4:
				setInfoText(clanInfo);
				break;
			case 6:
				if(clanEvents.length() > 0) {
					setInfoText((new StringBuffer()).append("События в клане:\r").append(clanEvents).toString());
				} else {
					setInfoText("Событий в клане не было");
				}
				break;
			}
		}

		if(super.screenId == 80) {
			String text;
			if(index == 0) {
				text = "Список всех кланов Последнего Предела";
			} else {
				text = clanList[index - 1];
			}

			setInfoText(text);
		}

	}

	@Override
	public final Vector loadClanData() {
		Vector items = super.loadClanData();
		Packet packet;
		int result;
		if(super.screenId == 48) {
			Game.loadingIndicator.show(false, true);
			Game.loadingIndicator.setProgress(10);
			packet = new Packet();

			try {
				packet.out.writeInt(4410000);
				Game.sendPacket(packet);
				// a successful reply carries the request code plus one
				if((result = packet.in.readInt()) == 4410001) {
					// Shows every item first so that hides from an earlier load do not persist.
					showAllItems();
					inClan = packet.in.readBoolean();
					if(inClan) {
						hideItem(0);
						isLeader = packet.in.readBoolean();
						canInvite = packet.in.readBoolean();
						canEditText = packet.in.readBoolean();
						canKick = packet.in.readBoolean();
						canUseTreasury = packet.in.readBoolean();
						isOpen = packet.in.readBoolean();
						isFrozen = packet.in.readBoolean();
						canDonate = packet.in.readBoolean();
						// The info and event strings are only in the reply for a clan that is not
						// open; for an open one, items 3, 4 and 6 are hidden.
						if(!isOpen) {
							clanInfo = packet.in.readUTF();
							clanEvents = packet.in.readUTF();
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
						packet.in.readUTF();
						clanName = packet.in.readUTF();
						setIntParam("shareExp", packet.in.readInt());
						setIntParam("shareMon", packet.in.readInt());
						clanRank = packet.in.readInt();
						clanDescription = packet.in.readUTF();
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
					items = super.loadClanData();
				} else {
					navigator.back();
				}
			} catch (Exception e) { }

			ProgressBar.resetAll();
		}

		if(super.screenId == 80) {
			Game.loadingIndicator.show(false, true);
			Game.loadingIndicator.setProgress(10);
			packet = new Packet();

			try {
				packet.out.writeInt(6400000);
				Game.sendPacket(packet);
				if((result = packet.in.readInt()) == 6400001) {
					int count = packet.in.readInt();
					items.addElement("Список кланов:");
					clanList = new String[count];

					for(int i = 0; i < count; ++i) {
						// Each entry is a premium flag, a display name and a detail string;
						// premium names get a leading marker character, which onSelect strips.
						boolean premium = packet.in.readBoolean();
						if(premium) {
							items.addElement((new StringBuffer()).append("\u0384").append(packet.in.readUTF()).toString());
						} else {
							items.addElement(packet.in.readUTF());
						}

						clanList[i] = packet.in.readUTF();
					}
				} else {
					navigator.back();
				}
			} catch (Exception e) { }

			ProgressBar.resetAll();
		}

		if(super.screenId == 95) {
			Game.loadingIndicator.show(false, true);
			Game.loadingIndicator.setProgress(10);
			packet = new Packet();

			try {
				packet.out.writeInt(8220000);
				// The id chosen on screen 94 is sent so that the reply is for that row.
				packet.out.writeInt(selectedClanId);
				Game.sendPacket(packet);
				if((result = packet.in.readInt()) == 8220001) {
					String header = packet.in.readUTF();
					selectedClanName = packet.in.readUTF();
					int count = packet.in.readInt();
					// The header becomes item 0, and selectedClanName is its info text.
					items.addElement(header);
					clanList = new String[count];

					for(int i = 0; i < count; ++i) {
						items.addElement(packet.in.readUTF());
						clanList[i] = packet.in.readUTF();
					}
				} else {
					navigator.back();
				}
			} catch (Exception e) { }

			ProgressBar.resetAll();
		}

		if(super.screenId == 94) {
			Game.loadingIndicator.show(false, true);
			Game.loadingIndicator.setProgress(10);
			packet = new Packet();

			try {
				packet.out.writeInt(8210000);
				Game.sendPacket(packet);
				if((result = packet.in.readInt()) == 8210001) {
					int count = packet.in.readInt();
					clanRows = new String[count][4];

					for(int i = 0; i < count; ++i) {
						// All four fields are stored as strings; the boolean becomes "true" or
						// "false", which onSelect compares against.
						clanRows[i][0] = String.valueOf(packet.in.readInt());
						clanRows[i][1] = String.valueOf(packet.in.readUTF());
						clanRows[i][2] = String.valueOf(packet.in.readBoolean());
						clanRows[i][3] = String.valueOf(packet.in.readUTF());
						items.addElement(clanRows[i][1]);
					}
				} else {
					navigator.back();
				}
			} catch (Exception e) { }

			ProgressBar.resetAll();
		}

		return items;
	}

	public final void onEnter() {
	}

	/**
	 * Handles confirmation results on screen 48, where accepted is the player's answer. Commands
	 * 104 to 109 reach the server only when accepted; 107 to 109 then open screen 51 at its first
	 * tab, and the rest reload screen 48.
	 */
	public final void onCommand(int command, boolean accepted) throws Exception {
		if(super.screenId == 48) {
			Packet packet;
			switch(command) {
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
				if(accepted) {
					Game.sendSimpleCommand(command);
				}

				if(command != 107 && command != 108 && command != 109) {
					if(command == 106) {
						openScreen(48);
					} else {
						openScreen(48);
					}
				} else {
					setIntParam("menu51Ind", 0);
					openScreen(51);
				}
				break;
			case 115:
				// The answer is sent even when declined, a notice appears only on 6600001, and
				// screen 48 always reopens.
				Game.loadingIndicator.setProgress(10);
				packet = new Packet();

				try {
					packet.writeCommand(6600000);
					packet.out.writeBoolean(accepted);
					Game.sendPacket(packet);
					int result = packet.in.readInt();
					if(result == 6600001) {
						Game.battleScreen.showNotice("Принято", 3000);
					}
				} catch (Exception e) { }

				ProgressBar.resetAll();
				openScreen(48);
				break;
			case 1051:
				// Only when accepted is the 4491000 reply loaded into Game.battlefield; screen 48
				// reopens either way.
				if(accepted) {
					Game.loadingIndicator.setProgress(10);
					packet = new Packet();

					try {
						packet.writeCommand(4491000);
						Game.sendPacket(packet);
						int result = packet.in.readInt();
						if(result == 4491001) {
							Game.battlefield.load(packet.in);
						}
					} catch (Exception e) { }

					ProgressBar.resetAll();
				}

				openScreen(48);
			}
		}

	}

	/**
	 * Sends entered text as 4460000 when accepted. Only a 4460001 reply reloads Game.battlefield
	 * and reopens screen 48, while a cancel reopens screen 48 directly.
	 */
	public final void sendClanText(int id, boolean accepted, String text) throws Exception {
		if(super.screenId == 48) {
			if(accepted) {
				Game.loadingIndicator.show(false, true);
				Game.loadingIndicator.setProgress(10);
				Packet packet = new Packet();

				try {
					packet.writeCommand(4460000);
					packet.out.writeUTF(text);
					Game.sendPacket(packet);
					int result = packet.in.readInt();
					if(result == 4460001) {
						Game.battlefield.load(packet.in);
						openScreen(48);
					}
				} catch (Exception e) { }

				ProgressBar.resetAll();
			} else {
				openScreen(48);
			}
		}

	}

	/**
	 * Always returns true. On screen 80, item 0 is the header and is skipped; on 94, only rows
	 * flagged "true" open screen 95; on 48, the index picks the action.
	 */
	public final boolean onSelect(int index) throws Exception {
		if(super.screenId == 80 && index != 0) {
			String selected = getItems()[index];
			// Strips the premium marker so the stored name is the plain clan name.
			if(selected.startsWith("\u0384")) {
				selected = selected.substring(1);
			}

			setStringParam("cur_sel_clan", selected);
			openScreen(81);
		}

		if(super.screenId == 94 && clanRows[index][2].equals("true")) {
			selectedClanId = Integer.parseInt(clanRows[index][0]);
			openScreen(95);
		}

		if(super.screenId == 48) {
			switch(index) {
			case 0:
				// Creating a clan needs battlefield.level of at least Game.repairCost and crystals
				// of at least Game.buildCost; with buildCost 500 and 499 crystals, the shortage
				// message shows and the menu stays.
				if(Game.battlefield.level < Game.repairCost) {
					MenuScreen.showMessage((new StringBuffer()).append("Нужно быть уровня ").append(Game.repairCost).toString());
					return true;
				}

				if(Game.battlefield.crystals < Game.buildCost) {
					MenuScreen.showMessage("Не хватает кристаллов!");
					return true;
				}

				openScreen(49);
				break;
			case 1:
				// Only leaders or members with canEditText can open the editor, which starts with
				// the current clanDescription.
				if(!isLeader && !canEditText) {
					return true;
				}

				showTextInput("\r\rНапиши текст о клане", clanDescription, 4);
				break;
			case 2:
				// Items 2 and 3 open screen 51 on different tabs through menu51Ind, 0 and 2.
				setIntParam("menu51Ind", 0);
				openScreen(51);
				break;
			case 3:
				setIntParam("menu51Ind", 2);
				openScreen(51);
				break;
			case 4:
			case 6:
			default:
				break;
			case 5:
				openScreen(79);
				break;
			case 7:
				// Leaving goes through a confirmation with command 104, which onCommand then
				// sends.
				askConfirm(104, "Ты действительно хочешь покинуть Клан?");
				return true;
			case 8:
				openScreen(80);
			}
		}

		return true;
	}
}
