package unnamed;

import java.util.Vector;

public final class SquadMenu extends MenuScreen {

	public SquadMenu(int x, int y, String title) {
		super(x, y, title);
	}

	public final void setOptionLabel(int idx) {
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
		setLabel(label);
	}

	public final Vector getItems() {
		prepareItems();
		// Kick and promote are offered unless phase is 1 and the pending target is someone other
		// than the player.
		if ((Game.battlefield.phase != 1) || (owner.game.pendingCode == Game.battlefield.playerId)) {
			addOption(0);
			addOption(1);
		}
		return super.getItems();
	}

	public final void handleAction(int code, boolean confirmed) throws Exception {
		// Leaving (103) reuses the kick request, but with the player's own id as the target.
		int target = owner.game.pendingCode;
		switch (code) {
		case 101:
		case 103:
			if (code == 103) {
				target = Game.battlefield.playerId;
			}
			if (confirmed) {
				Game.loadingIndicator.show(false, true);
				Game.loadingIndicator.setProgress(10);
				Packet pk = new Packet();
				try {
					pk.writeHeader(7920000);
					pk.out.writeInt(target);
					Game.sendPacket(pk);
					int status = pk.in.readInt();
					if (status == 7920001) {
						// Local phase and target change only when the player removed themselves.
						if (target == Game.battlefield.playerId) {
							Game.battlefield.phase = 2;
							Game.battlefield.targetIndex = -1;
						}
					} else if (status == 7920002) {
						Game.popup.showTimedMessage("Провал!", 3000);
					}
				} catch (Exception e) {
				}
				ProgressBar.resetAll();
				openScreen(36);
			} else {
				openScreen(87);
			}
			break;
		case 102:
			// Promoting yourself, or declining, sends nothing and stays on this screen.
			if ((confirmed) && (target != Game.battlefield.playerId)) {
				Game.loadingIndicator.show(false, true);
				Game.loadingIndicator.setProgress(10);
				Packet pk = new Packet();
				try {
					pk.writeHeader(7930000);
					pk.out.writeInt(target);
					Game.sendPacket(pk);
					int status = pk.in.readInt();
					if (status == 7930002) {
						Game.popup.showTimedMessage("Провал!", 3000);
					}
				} catch (Exception e) {
				}
				ProgressBar.resetAll();
				openScreen(87);
			}
			break;
		}
	}

	public final boolean onCommand(int cmd) throws Exception {
		switch (cmd) {
		case 0:
			askConfirm(101, "Выгнать из отряда?");
			break;
		case 1:
			askConfirm(102, "Сделать лидером отряда?");
			break;
		case 2:
			askConfirm(103, "Покинуть отряд?");
			break;
		default:
			return false;
		}

		return true;
	}
}
