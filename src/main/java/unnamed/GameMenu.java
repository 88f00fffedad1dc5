/*
 * Drives several game menu screens that share one class and branch on menuId. The constructor
 * builds the option list from a bar-separated string for menus 0, 71, 36 and 15. selectOption and
 * getSelection adjust what a chosen entry shows. onSelect maps an entry to another screen or to a
 * confirm or dialog, and onKey and onKeyText receive those answers by option id. Setting changes
 * and text edits go to the server as a Packet, with the loading indicator shown during the
 * exchange and ProgressBar.resetAll run afterwards, and many answer paths end by returning to
 * screen 71.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class GameMenu extends MenuScreen {

	public GameMenu(int menu_id, int display_mode, String display_name) {
		super(menu_id, display_mode, display_name);

		String items;
		// Any menu id other than these four returns early, leaving options untouched here.
		if (this.menuId == 0) {
			// Item 3 holds three % placeholders that selectOption fills with the item count, the
			// capacity and the unstable count.
			items = "Узнай мировые новости|Пообщайся с игроками|Полюбуйся собой|В рюкзаке % вещей из % возможных.\nНестабильных %|Получи особые награды!|Настройки, помощь, выход";
		} else if (this.menuId == 71) {
			items = "Задай текст о себе, видный всем игрокам|Выбери, чтобы сменить размер экрана|Выбери, чтобы сменить размер шрифта в чате|Выбери, чтобы включить или выключить миникарту|Выбери чтобы отклонять предложения о торговле|Выбери чтобы отказываться от вызовов на бой на тех картах где это разрешено|Выбери чтобы отказываться от приглашений в группу автоматически|Нападать если коснулся героя?\nНе работает там где возможен отказ, и на соклановцев и героев отряда.|Выбери чтобы входить в игру без ввода пароля|Смени свой пароль|Покинуть игру? После выхода в опасной зоне, твой герой находится в игре ещё 60 секунд, и может быть атакован без тебя другими героями. Опасные зоны помечены красным на карте мира (МЕНЮ-Мир-Карта)";
		} else if (this.menuId == 36) {
			items = "Изучи карту мира|Игроки рядом с тобой|Мировые цитадели\rДают членам клана владельца бонус к опыту и золоту|Братство героев с общей целью|Отряд|Торговые предложения от других игроков|Посмотреть бои других героев|Выбери чтобы вернуться в меню";
		} else if (this.menuId == 15) {
			items = "";
		} else {
			return;
		}

		this.options = GameClient.splitByBar(items);
	}

	public final void selectOption(int index) {
		if (this.menuId == 96) {
			String text = "";

			/* push the text down by a screen of empty lines */
			int screenHeight = GameClient.viewport.height;

			// One carriage return for each text line that fits in the viewport, plus one: a
			// 200-pixel viewport with fontHeight 15 gives 200 / 16 + 1 = 13 lines before the world
			// name.
			int lines = (screenHeight / (GameClient.fontHeight + 1)) + 1;

			for (int i = 0; i < lines; i++) {
				text += '\r';
			}

			text += GameClient.worldName;

			showMessage(text);

			getWidget().newSession = true;

			return;
		}

		if (this.menuId == 0) {
			// Only entry 3 of the main menu gets its text built at selection time; every other
			// index goes to the base class unchanged.
			if (index == 3) {
				storeInt(
						GameClient.format(options.elementAt(3).toString(),
							new String[]{
								String.valueOf(GameClient.battlefield.commands.size()),
								String.valueOf(GameClient.maxDelta + GameClient.battlefield.extraA + GameClient.battlefield.extraB),
								String.valueOf(GameClient.battlefield.extraC)}),
						0);
			} else {
				super.selectOption(index);
			}
			return;
		}

		if (this.menuId == 72) {
			getWidget().resetView();
			return;
		}

		if (this.menuId == 71) {
			// Entries 0 and 1 are handled here; higher indices are shifted down by two before the
			// base class sees them, so index 5 reaches it as 3.
			if (index == 0) {
				showMessage("Прочти помощь по игре");
			} else if (index == 1) {
				// Session length is measured from GameClient.lastPingTime to now and formatted by
				// GameClient.formatDuration.
				showMessage(
						"Трафик за текущий сеанс"
						+
						"\rПринято "
						+
						GameClient.bytesReceived
						+
						" байт"
						+
						"\rПередано "
						+
						GameClient.bytesSent
						+
						" байт"
						+
						"\rДлительность сеанса "
						+
						"\r" + GameClient.formatDuration(System.currentTimeMillis()
							- GameClient.lastPingTime));
			} else {
				super.selectOption(index - 2);
			}
		} else {
			super.selectOption(index);
		}
	}

	public final int getSelection() {
		// While the FromGame setting matches "1", -2 is returned in place of the base selection.
		if (matches("FromGame", "1")) {
			return -2;
		}

		return super.getSelection();
	}

	public final boolean onSelect(int key) throws Exception {
		// Menus 96 and 0 fall through after showing the next screen; none of the later id checks
		// match them, so onSelect returns false for both.
		if (menuId == 96) {
			showScreen(36);
		} else if (this.menuId == 0) {
			if (key == 0) {
				showScreen(36);
			} else if (key == 1) {
				showScreen(58);
			} else if (key == 2) {
				showScreen(4);
			} else if (key == 3) {
				showScreen(5);
			} else if (key == 4) {
				showScreen(37);
			} else if (key == 5) {
				showScreen(71);
			}
		}

		// In the settings menu, key 1 has no branch and returns false, as does any key above 12.
		if (this.menuId == 71) {
			if (key == 0) {
				showScreen(19);
			} else if (key == 2) {
				// The id 0 passed here is the one onKeyText handles by storing and sending the
				// description.
				setStringAt("Напиши текст о себе", GameClient.battlefield.description, 0);
			} else if (key == 3) {
				showScreen(16);
			} else if (key == 4) {
				showScreen(61);
			} else if (key == 5) {
				// The askOption ids 3, 7, 8, 11, 12 and 9 come back as the matching cases of
				// onKey.
				showConfirm(3, "Отображать миникарту?");
			} else if (key == 6) {
				showConfirm(7, "Отклонять предложения о торговле?");
			} else if (key == 7) {
				showConfirm(8, "Отказываться от нападений?");
			} else if (key == 8) {
				showConfirm(11, "Отказываться от приглашений в группу?");
			} else if (key == 9) {
				showConfirm(12, "Нападать если коснулся героя?\nНе работает там где возможен отказ, и на соклановцев и героев отряда.");
			} else if (key == 10) {
				showConfirm(9, "Входить в игру под последним ником не вводя пароль?");
			} else if (key == 11) {
				// A zero level3Cost makes the change free; otherwise the player needs at least
				// that many crystals before the priced dialog appears.
				if (GameClient.level3Cost == 0) {
					// reinforceCost is in milliseconds: 5,400,000 gives 90 minutes, shown as 1ч
					// 30м; the minute part is at least 1, so 3,600,000 shows as 1ч 1м.
					int reinfDiff = GameClient.reinforceCost / (60 * 1000); /* ms to minutes */
					int reinfHour = reinfDiff / 60;

					String price = reinfHour + "ч " + Math.max(1, reinfDiff - reinfHour * 60) + "м";

					// Option 70 comes back to onKey, which asks for the new password.
					showDialog(70,
						"После смены пароля тебе "
						+ price
						+ " "
						+ "будут недоступны траты кристаллов, торговля,"
						+ " и прочие услуги.",
						"Не менять пароль", "Сменить пароль", "Отмена", false);

					return true;
				} else if (GameClient.battlefield.crystals < GameClient.level3Cost) {
					showMessage("Надо " + GameClient.level3Cost + "\u0269 кристаллов");
					return true;
				}

				int reinfDiff = GameClient.reinforceCost / (60 * 1000);
				int reinfHour = reinfDiff / 60;

				String price = reinfHour + "ч " + Math.max(1, reinfDiff - reinfHour * 60) + "м";

				showDialog(70,
					"Цена " + Integer.toString(GameClient.level3Cost) + "\u0269. " + "После смены пароля тебе "
					+ price + " " + "будут недоступны траты кристаллов, торговля,"
					+ " и прочие услуги.",
					"Не тратить кристаллы", "Сменить пароль", "Отмена", false);
			} else if (key == 12) {
				// Option 0 comes back to onKey, which exits the game when accepted.
				showDialog(0, "Ты уверен?", "Ты уверен?", "Да", "Нет, я продолжу эту игру", false);
			} else {
				return false;
			}

			return true;
		}

		if (this.menuId == 36) {
			// Every key returns true in this menu, including keys with no branch.
			MenuScreen menu = null;

			if (key == 0) {
				menu = this;
				menu.showScreen(96);
			} else if (key == 1) {
				// NeighborsListType is stored before screen 70 opens.
				setInt("NeighborsListType", 1);
				menu = this;
				menu.showScreen(70);
			} else if (key == 2) {
				menu = this;
				menu.showScreen(94);
			} else if (key == 3) {
				menu = this;
				menu.showScreen(48);
			} else if (key == 4) {
				menu = this;
				menu.showScreen(87);
			} else if (key == 5) {
				menu = this;
				menu.showScreen(100);
			} else if (key == 6) {
				menu = this;
				menu.showScreen(64);
			}
			return true;
		}

		// Only menu 72 continues past here; it opens screen 4 for key 0 and returns true for any
		// key.
		if (this.menuId != 72) {
			return false;
		}

		if (key == 0) {
			showScreen(4);
		}

		return true;
	}

	public final Vector getVisibleItems() {
		if (menuId == 36) {
			// Hidden items are cleared first so that item 4 shows again once the phase is no
			// longer 2.
			clearHidden();

			if (GameClient.battlefield.phase == 2) {
				hideItem(4);
			}
		}

		return super.getVisibleItems();
	}

	public final void onKey(int option, boolean accepted) throws Exception {

		// Option ids without a case return without changing screens.
		switch (option) {
			case 0: {
				if (accepted) {
					GameClient.requestExit();
					return;
				}

				showScreen(71);
				return;
			}

			case 3: {
				// The answer to confirm 3 is kept in notifyEnabled and saved through
				// saveSettings(3).
				GameClient.notifyEnabled = accepted;
				GameClient.saveSettings(3);
				showScreen(71);
				return;
			}

			case 5: {
				if (accepted) {
					// Accepting option 5 sets the widget mode to 1 before screen 38 opens.
					getWidget().mode = 1;
					showScreen(38);
					return;
				}

				showScreen(71);
				return;
			}

			case 7:
			case 8:
			case 11:
			case 12: {
				GameClient.loadingIndicator.show(false, true);
				GameClient.loadingIndicator.setProgress(10);
				// The request carries the code 1458000, a setting index (7 to 0, 8 to 1, 11 to 2,
				// 12 to 3) and the answer as 1 or 0.
				Packet send = new Packet();
				try {
					send.writeInt(1458000);
					/* which refusal setting is being changed */
					switch (option) {
						case 7:
							send.output.writeInt(0);
							break;
						case 8:
							send.output.writeInt(1);
							break;
						case 11:
							send.output.writeInt(2);
							break;
						case 12:
							send.output.writeInt(3);
							break;
					}

					send.output.writeInt(accepted ? 1 : 0);
					GameClient.sendPacket(send);

					// Only a 1458001 reply reloads the battlefield and shows the toast; any other
					// reply or an exception skips both and still returns to screen 71.
					if (send.input.readInt() == 1458001) {
						GameClient.battlefield.load(send.input);
						MenuScreen.showToast("Успех!");
					}
				} catch (Exception ignore) {
				}

				ProgressBar.resetAll();
				showScreen(71);
				break;
			}

			case 9: {
				// A declined answer also clears savedToken, so the next start asks for the
				// password.
				GameClient.autoReconnect = accepted;
				// Auto-login (GameClient.startMidlet) logs in with the password of this session.
				GameClient.savedToken = accepted ? GameClient.accountName : null;
				GameClient.saveSettings(3);
				showScreen(71);
				return;
			}

			case 70:
				if (accepted) {
					// The typed password returns to onKeyText as option 6.
					storeString("\rВведи новый пароль (обязательно \r" + "от 6 до 12 символов, \r"
						+ "буквы и цифры)", "", 6);
					return;
				}

				showScreen(71);
				return;
		}
	}

	public final void onKeyText(int option, boolean accepted, String text) throws Exception {
		switch (option) {
			case 0: {
				if (accepted) {
					// The description changes locally before the request, so it stays changed even
					// if sending or reading throws; the reply code is read and discarded.
					GameClient.battlefield.description = text;

					GameClient.loadingIndicator.show(false, true);
					GameClient.loadingIndicator.setProgress(10);

					Packet send = new Packet();
					try {
						send.writeInt(1452000);
						send.output.writeUTF(text);
						GameClient.sendPacket(send);
						send.input.readInt();
					} catch (Exception ignore) {
					}

					ProgressBar.resetAll();
				}

				// The settings screen is reopened whether or not the text was accepted.
				screen.runAction(71);
				break;
			}

			case 6: {
				if (accepted) {
					try {
						/* count the password characters found in the symbol table */
						int totalValid = 0;

						// Each character adds one for every table entry equal to it.
						for (int i = 0; i < text.length(); ++i) {
							char ch = text.charAt(i);

							for (int o = 0; o < CharTable.symbols.length; ++o) {
								if (ch == CharTable.symbols[o]) {
									totalValid += 1;
								}
							}
						}

						// The length bounds come from GameClient.baseDamage and GameClient.maxMana. A rejected
						// password leaves the screen where it is.
						if (text.length() < GameClient.baseDamage || text.length() > GameClient.maxMana) {
							GameClient.battleScreen.showMessage("Неверная длина пароля!");
							break;
						}

						// The password must mix characters from the table with characters outside
						// it: of 8 characters, 3 in the table passes, while 0 or all 8 is
						// rejected.
						if (totalValid >= text.length()
							|| totalValid <= 0) {
							GameClient.battleScreen.showMessage("Нужны буквы и символы!");
							break;
						}

						GameClient.loadingIndicator.show(false, true);
						GameClient.loadingIndicator.setProgress(10);

						Packet send = new Packet();
						send.writeInt(4670000);
						send.output.writeUTF(text);
						GameClient.sendPacket(send);

						try {
							int op;
							// On any other reply the screen stays as it is; the progress bar is
							// reset either way.
							if ((op = send.input.readInt()) == 4670001) {
								GameClient.battleScreen.showMessage("Пароль сменен!", 4000);
								GameClient.battlefield.load(send.input);
								showScreen(71);
							}
						} catch (IOException ignore) {
						}

						ProgressBar.resetAll();
						return;
					} catch (Exception ignore) {
						return;
					}
				}

				// A cancelled entry goes back to the settings screen.
				showScreen(71);
				return;
			}
		}
	}
}
