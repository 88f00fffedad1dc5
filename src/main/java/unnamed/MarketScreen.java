/*
 * Drives a market menu whose hub (menuId 100) leads to listing screens 101, 102 and 103, or to a
 * text prompt that opens search results on 104. When a listing screen builds its rows, it sends a
 * request packet, reads the reply from the same packet, and fills the static items array, so row
 * positions double as array indexes for selectOption and onSelect. Picking a row on 101 or 104
 * checks gold and opens confirm dialog 1 (buy). On 102 it opens dialog 2 (return). onKey then
 * sends selectedItem's shopId and itemId and reloads a list. Screen 103 instead fetches three
 * strings, one per row.
 */
package unnamed;

import java.util.Vector;

/*
	UI container for the market feature
*/
public final class MarketScreen extends MenuScreen {
  
  // State
  
  private static String searchText = ""; 
  
  // Infobox states
    
  private String infoTitle = "";
  private String infoText = "";
  private String infoNote = "";
  
  // Data : show items list
  
  private static MarketItem items[]; 
  private MarketItem selectedItem;

  // Cons
	
	/*
		Constructor
	*/
	public MarketScreen(final int initialState, final int firstItemId, final String backStateName) {
		
		// The parent constructor sets menuId, which this check and every override below switch on.
		super(initialState, firstItemId, backStateName);

		// Descriptions for the main menu items
		
		if (super.menuId == 100) {
			
      // Four descriptions split at '|', in the same order as onSelect's cases 0 to 3 for the hub.
      options = GameClient.splitByBar
						(
							"Посмотри на новые товары|" +
							"Список того что ты выставил на продажу. Тут ты можешь забрать вещь|" + 
							"Твои покупки, продажи, и возвраты|" + 
							"Введи часть названия товара (например ПРЕ, АЗ, или СУН)"
						);
  
		}
		
	}
	
	/*
		Overrides default back-state functionality
		
		When opened from the game, the main menu returns -2
	*/
	public final int getSelection() {
		
		// Only the hub opened with FromGame set to "1" gives -2; every other case uses the
		// parent's back state.
		if (super.menuId == 100 && super.matches("FromGame", "1")) {
			
			return -2;
			
		} 
		
		return super.getSelection(); 
		
	}
	
	// Overrides
	
	/*
		Navigate to the selected item
	*/
	public final void selectOption(final int it) {
		
		super.selectOption(it);			
		
		switch (super.menuId) {
				
			case 101: 
			case 102: 
			case 104: 
				// When the list came back empty, the only row is the placeholder at index 0, so it
				// gets the "nothing found" text instead of an array lookup.
				showMessage(items.length == 0 ? "Ничего не найдено" : items[it].itemDescription);
				break;
				
			case 103:
				
				switch (it) {
					
					// Rows 0 to 2 match the three strings read in order from reply 3110201.
					case 0: showMessage(infoTitle); break;
					case 1: showMessage(infoText); break;
					case 2: showMessage(infoNote); break;
					
				}
				
				break;
				
		}
		
	}
	
	/* 
		Retrieve screen data for display to the user
	*/
	public final Vector getVisibleItems() {
		
		// Rows from the parent come first; rows built here are appended after them.
		Vector result = super.getVisibleItems();

		switch (super.menuId) {
			
			case 101: 
			case 102:
			case 104: {

				Packet packet;
				// Each request id expects a reply id one higher, e.g. 3110100 expects 3110101; any
				// other reply sends the user back to the hub.
				int expectedResponse = 0;
				
					// Loading indicator
					
					GameClient.loadingIndicator.show(false, true);
					GameClient.loadingIndicator.setProgress(10);
					
					// Send packet
					
					packet = new Packet();
					
					try {
						
						// Requesting the Returns list
						
						if (super.menuId == 102) { 
							
							packet.writeInt(3110100); 
							expectedResponse = 3110101;
							
						}
						
						// Search results 
						
						if (super.menuId == 104) {
							
							packet.writeInt(3110300);
							// searchText is static, so the last query survives into a new
							// MarketScreen instance.
							packet.output.writeUTF(searchText);
							expectedResponse = 3110301;
							
						}							
						
						// Requesting the main list 
						
						if (super.menuId == 101) { 
						
							packet.writeInt(3110000); 
							expectedResponse = 3110001;
							
						}
						
						// The reply is read from this same Packet right after sending, so
						// sendPacket must leave the response in packet.input.
						GameClient.sendPacket(packet);
						
						int responseId = packet.input.readInt();
						
						// Server responded with the expected id
						
						if (responseId == expectedResponse) {  
							
							// Create list items 
							// , one for each entry in the response
							 
							items = new MarketItem[ packet.input.readInt() ];
							
							// The count read first sizes the array. Each record then holds name,
							// description, shopId, itemId and price, in MarketItem's constructor
							// order. A count of 2 reads two records and appends two rows.
							for (int i = 0; i < items.length; ++i) { 
								
								items[i] = new MarketItem
								(
									packet.input.readUTF(),
									packet.input.readUTF(),
									packet.input.readInt(),
									packet.input.readInt(),
									packet.input.readInt()
								); 
							
								// Row i shows items[i], which lets selection handlers index the
								// array directly.
								result.addElement(items[i].itemName);
								
							}
							
							if (items.length == 0) {
							
								// A placeholder row keeps the list from being blank; onSelect
								// ignores it because items is empty.
								result.addElement("Ничего не найдено");
								
							}
							
						} else {
							
							// Unexpected response
							// , return to the main menu
							
							showScreen(100);
							
						}
						
					} catch (Exception e) { }
					
					// End loading indicator
					
					ProgressBar.resetAll();
					
				break;
			}
			
			case 103: {
				
				Packet packet;
					
				GameClient.loadingIndicator.show(false, true);
				GameClient.loadingIndicator.setProgress(10);
				
				packet = new Packet();
				
				try {
					
					packet.writeInt(3110200);
					
					GameClient.sendPacket(packet);
					
					int responseId = packet.input.readInt();
					
					// On any other reply the three strings keep their previous values, which start
					// out empty.
					if (responseId == 3110201) {  
						
						infoTitle = packet.input.readUTF();
						infoText = packet.input.readUTF();
						infoNote = packet.input.readUTF();
						
					}
					
				} catch (Exception e) { }
				
				// Indicators reset after the request whether it finished or threw.
				ProgressBar.resetAll();
				
				break;
				
			}
			
		}
		
		return result;
		
	}
	
	/*
		Handle menu item selection events
	*/
	public final boolean onSelect(final int itemId) throws Exception {
		
		switch (super.menuId) {
			
			case 100 : {
				
				switch (itemId) {
					
					case 0 : {
		
						showScreen(101);
						break;
						
					}
					
					case 1 : {
					
						showScreen(102);
						break;
						
					}
					
					case 2 : {
					
						showScreen(103);
						break;
						
					}
					
					case 3 : {
					
						// Opens text entry as state 0, prefilled with the last query; the result
						// arrives in onKeyText case 0.
						setStringAt("Введи часть названия товара (например ПРЕ, АЗ, или СУН)", searchText, 0); 
						break;
						
					}
					
				}
				
				break;
				
			}
			
			case 101: 
			case 102:
			case 104: {
				
				if (items.length == 0) { break; }
				
				if (super.menuId == 102) {
					
					// Kept for onKey case 2, which sends this item's shopId and itemId.
					selectedItem = items[itemId];
					showConfirm(2, GameClient.format("Вернуть $?", '$', new String[] { selectedItem.itemName }));
					
				}
				
				if (super.menuId == 104 || super.menuId == 101) {
					
					// selectedItem must be set here, because onKey reads it after the
					// dialog returns.
					selectedItem = items[itemId];
					
					// A price of 150 with 100 gold shows a toast and opens no dialog; a price
					// equal to the gold passes.
					if (selectedItem.price > GameClient.battlefield.gold) {
					
						MenuScreen.showToast("Не хватает золота!");
						
					} else {
				
						showConfirm(1, GameClient.format("Купить $ за $ɚ?", '$', new String[] { selectedItem.itemName, String.valueOf(selectedItem.price) }));
						
					}
					
				}
				
				break;
				
			}
			
		}
		
		// Every selection is reported as handled.
		return true;
		
	}
	
	/*
		Menu text entry
	*/
	public final void onKeyText(final int initialState, final boolean isBackspace, final String newText) throws Exception {
		
		switch (initialState) {
			
			case 0 : {
				
				// Store the entered text before showing the results
				
				if (isBackspace) {
					
					// searchText changes only when isBackspace is true, and then the search
					// results open; otherwise the hub opens with the old query.
					searchText = newText;
					
				}
				
				showScreen(isBackspace ? 104 : 100);
				
				break;
				
			}
			
		}
		
	}
	
	/*
		Confirm dialog 
	*/
	public final void onKey(final int initialState, final boolean isConfirmClick) throws Exception {
		
		Packet packet;
		
		// initialState is the id given to showConfirm: 1 from a buy, 2 from a return.
		switch (initialState) {
			
			case 1: { // Buy
				
				if (isConfirmClick) {
					
					// Loading indicator
					
					GameClient.loadingIndicator.show(false, true);
					GameClient.loadingIndicator.setProgress(10);
					
					// Send packet
					
					packet = new Packet();
					
					try {
						
						packet.writeInt(3110500);
						packet.output.writeInt(selectedItem.shopId);
						packet.output.writeInt(selectedItem.itemId);
						
						GameClient.sendPacket(packet);
						
						int responseId = packet.input.readInt();
						
						if (responseId == 3110501) {  
							
							// On success the rest of the reply goes to applyBattleResult.
							GameClient.applyBattleResult(packet);
							
							MenuScreen.showToast("Успех!");
							
						} else { 
							
							MenuScreen.showToast("Провал!");
							
						}
						
					} catch (Exception e) { }
					
					ProgressBar.resetAll();
					
					// Reopening the same screen fetches its list again.
					showScreen(super.menuId);
					
					// Returning here stops the second showScreen below from running after a
					// confirmed buy.
					return;

				}
				
				showScreen(super.menuId);
				
				break;
				
			}
			
			case 2: { // Return
				
				if (isConfirmClick) {
					
					// Loading indicator
					
					GameClient.loadingIndicator.show(false, true);
					GameClient.loadingIndicator.setProgress(10);
					
					// Send packet
					
					packet = new Packet();
					
					try {
						
						packet.writeInt(3110600);
						packet.output.writeInt(selectedItem.shopId);
						packet.output.writeInt(selectedItem.itemId);
						
						GameClient.sendPacket(packet);
						
						int responseId = packet.input.readInt();
						
						if (responseId == 3110601) {  
							
							GameClient.applyBattleResult(packet);
							
							MenuScreen.showToast("Успех!");
							
						} else { 
							
							MenuScreen.showToast("Провал!"); 
							
						}
						
					} catch (Exception e) { }
					
					ProgressBar.resetAll();
					
				}
				
				// Confirmed or not, the returns list reopens and is fetched again.
				showScreen(102);
				
				break;
				
			}
			
		}
		
	}
	
}
