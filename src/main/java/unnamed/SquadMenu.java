/*
 * Offers three squad actions, each opening a confirmation whose code comes back through onKey. A
 * confirmed action sends a request packet carrying the target player id and reads an int status
 * reply. It then resets progress bars and switches screen.
 */
package unnamed;

import java.util.Vector;

public final class SquadMenu extends MenuScreen {

	public SquadMenu(int x, int y, String title) {
		super(x, y, title);
	}

	public final void selectOption(int idx) {
		String label;
		switch (idx) {
		case 0:
			label = "Выгнать из отряда";
			break;
		case 1:
			label = "Сделать лидером отряда";
			break;
		case 2:
			label = "Покинуть отряд";
			break;
			default: return;
		}
		showMessage(label);
	}

	public final Vector getVisibleItems() {
		clearHidden();
		// Kick and make-leader are hidden unless the battlefield phase is 1 and the pending target
		// is someone other than the player; the leave option always stays.
		if ((GameClient.battlefield.phase != 1) || (screen.game.pendingCode == GameClient.battlefield.playerId)) {
			hideItem(0);
			hideItem(1);
		}
		return super.getVisibleItems();
	}

	public final void onKey(int code, boolean confirmed) throws Exception {
		int target = screen.game.pendingCode;
		switch (code) {
		case 101:
		case 103:
			// Leaving reuses the kick request, with the player's own id as the target.
			if (code == 103) {
				target = GameClient.battlefield.playerId;
			}
			if (confirmed) {
				GameClient.loadingIndicator.show(false, true);
				GameClient.loadingIndicator.setProgress(10);
				Packet pk = new Packet();
				try {
					pk.writeInt(7920000);
					pk.output.writeInt(target);
					GameClient.sendPacket(pk);
					// Status 7920001 means success; when the player removed themself, the phase
					// becomes 2 and the target index is cleared.
					int status = pk.input.readInt();
					if (status == 7920001) {
						if (target == GameClient.battlefield.playerId) {
							GameClient.battlefield.phase = 2;
							GameClient.battlefield.targetIndex = -1;
						}
					} else if (status == 7920002) {
						GameClient.battleScreen.showMessage("Провал!", 3000);
					}
				} catch (Exception e) {
				}
				// Reached even when the exchange threw, because the catch swallows errors.
				ProgressBar.resetAll();
				showScreen(36);
			} else {
				showScreen(87);
			}
			break;
		case 102:
			// Trying to make yourself leader, or declining the confirmation, does nothing and
			// leaves the screen unchanged.
			if ((confirmed) && (target != GameClient.battlefield.playerId)) {
				GameClient.loadingIndicator.show(false, true);
				GameClient.loadingIndicator.setProgress(10);
				Packet pk = new Packet();
				try {
					pk.writeInt(7930000);
					pk.output.writeInt(target);
					GameClient.sendPacket(pk);
					int status = pk.input.readInt();
					if (status == 7930002) {
						GameClient.battleScreen.showMessage("Провал!", 3000);
					}
				} catch (Exception e) {
				}
				ProgressBar.resetAll();
				showScreen(87);
			}
			break;
		}
	}

	public final boolean onSelect(int cmd) throws Exception {
		switch (cmd) {
		case 0:
			showConfirm(101, "Выгнать из отряда?");
			break;
		case 1:
			showConfirm(102, "Сделать лидером отряда?");
			break;
		case 2:
			showConfirm(103, "Покинуть отряд?");
			break;
		default:
			return false;
		}

		return true;
	}
}
