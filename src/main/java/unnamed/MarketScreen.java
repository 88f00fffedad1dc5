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
		
		super(initialState, firstItemId, backStateName);

		// Descriptions for the main menu items
		
		if (super.state == 100) {
			
      // The '|'-separated descriptions follow the main menu item order 0..3 that onSelect handles.
      itemDescriptions = Game.splitText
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
	public final int getBackState() {
		
		// The main menu opened with FromGame=1 returns -2 instead of the usual back state.
		if (super.state == 100 && super.hasParam("FromGame", "1")) {
			
			return -2;
			
		} 
		
		return super.getBackState(); 
		
	}
	
	// Overrides
	
	/*
		Navigate to the selected item
	*/
	public final void showItem(final int it) {
		
		super.showItem(it);			
		
		switch (super.state) {
				
			case 101: 
			case 102: 
			case 104: 
				// An empty result shows a single placeholder row, so index 0 must not be read from
				// items.
				showDescription(items.length == 0 ? "Ничего не найдено" : items[it].itemDescription);
				break;
				
			case 103:
				
				switch (it) {
					
					case 0: showDescription(infoTitle); break;
					case 1: showDescription(infoText); break;
					case 2: showDescription(infoNote); break;
					
				}
				
				break;
				
		}
		
	}
	
	/* 
		Retrieve screen data for display to the user
	*/
	public final Vector loadItems() {
		
		Vector result = super.loadItems();

		switch (super.state) {
			
			case 101: 
			case 102:
			case 104: {

				Packet packet;
				int expectedResponse = 0;
				
					// Loading indicator
					
					Game.loadingBar.show(false, true);
					Game.loadingBar.setSpeed(10);
					
					// Send packet
					
					packet = new Packet();
					
					// Each request id gets a reply id one higher, for example 3110100 and 3110101.
					// A reply with any other id sends the screen back to the main menu.
					try {
						
						// Requesting the Returns list
						
						if (super.state == 102) { 
							
							packet.writeId(3110100); 
							expectedResponse = 3110101;
							
						}
						
						// Search results 
						
						if (super.state == 104) {
							
							packet.writeId(3110300);
							packet.out.writeUTF(searchText);
							expectedResponse = 3110301;
							
						}							
						
						// Requesting the main list 
						
						if (super.state == 101) { 
						
							packet.writeId(3110000); 
							expectedResponse = 3110001;
							
						}
						
						Game.sendRequest(packet);
						
						int responseId = packet.in.readInt();
						
						// Server responded with the expected id
						
						if (responseId == expectedResponse) {  
							
							// Create list items 
							// , one for each entry in the response
							 
							items = new MarketItem[ packet.in.readInt() ];
							
							for (int i = 0; i < items.length; ++i) { 
								
								items[i] = new MarketItem
								(
									packet.in.readUTF(),
									packet.in.readUTF(),
									packet.in.readInt(),
									packet.in.readInt(),
									packet.in.readInt()
								); 
							
								result.addElement(items[i].itemName);
								
							}
							
							if (items.length == 0) {
							
								result.addElement("Ничего не найдено");
								
							}
							
						} else {
							
							// Unexpected response
							// , return to the main menu
							
							setState(100);
							
						}
						
					} catch (Exception e) { }
					
					// End loading indicator
					
					LoadingScreen.close();
					
				break;
			}
			
			case 103: {
				
				Packet packet;
					
				Game.loadingBar.show(false, true);
				Game.loadingBar.setSpeed(10);
				
				packet = new Packet();
				
				try {
					
					packet.writeId(3110200);
					
					Game.sendRequest(packet);
					
					int responseId = packet.in.readInt();
					
					if (responseId == 3110201) {  
						
						infoTitle = packet.in.readUTF();
						infoText = packet.in.readUTF();
						infoNote = packet.in.readUTF();
						
					}
					
				} catch (Exception e) { }
				
				LoadingScreen.close();
				
				break;
				
			}
			
		}
		
		return result;
		
	}
	
	/*
		Handle menu item selection events
	*/
	public final boolean onSelect(final int itemId) throws Exception {
		
		switch (super.state) {
			
			case 100 : {
				
				switch (itemId) {
					
					case 0 : {
		
						setState(101);
						break;
						
					}
					
					case 1 : {
					
						setState(102);
						break;
						
					}
					
					case 2 : {
					
						setState(103);
						break;
						
					}
					
					case 3 : {
					
						promptText("Введи часть названия товара (например ПРЕ, АЗ, или СУН)", searchText, 0); 
						break;
						
					}
					
				}
				
				break;
				
			}
			
			case 101: 
			case 102:
			case 104: {
				
				// Selecting the "nothing found" placeholder does nothing.
				if (items.length == 0) { break; }
				
				if (super.state == 102) {
					
					selectedItem = items[itemId];
					confirm(2, Game.format("Вернуть $?", '$', new String[] { selectedItem.itemName }));
					
				}
				
				if (super.state == 104 || super.state == 101) {
					
					// selectedItem must be set here, because confirmAction reads it after the
					// dialog returns.
					selectedItem = items[itemId];
					
					// The gold check is done before the confirm dialog, so a buy request is only
					// sent when the shown price fits the player's gold.
					if (selectedItem.price > Game.player.gold) {
					
						MenuScreen.showMessage("Не хватает золота!");
						
					} else {
				
						confirm(1, Game.format("Купить $ за $ɚ?", '$', new String[] { selectedItem.itemName, String.valueOf(selectedItem.price) }));
						
					}
					
				}
				
				break;
				
			}
			
		}
		
		return true;
		
	}
	
	/*
		Menu text entry
	*/
	public final void submitSearch(final int initialState, final boolean isBackspace, final String newText) throws Exception {
		
		switch (initialState) {
			
			case 0 : {
				
				// Store the entered text before showing the results
				
				if (isBackspace) {
					
					// The text is stored and results state 104 opens only when isBackspace is
					// true. Otherwise the screen goes back to the main menu.
					searchText = newText;
					
				}
				
				setState(isBackspace ? 104 : 100);
				
				break;
				
			}
			
		}
		
	}
	
	/*
		Confirm dialog 
	*/
	public final void confirmAction(final int initialState, final boolean isConfirmClick) throws Exception {
		
		Packet packet;
		
		switch (initialState) {
			
			case 1: { // Buy
				
				if (isConfirmClick) {
					
					// Loading indicator
					
					Game.loadingBar.show(false, true);
					Game.loadingBar.setSpeed(10);
					
					// Send packet
					
					packet = new Packet();
					
					try {
						
						packet.writeId(3110500);
						packet.out.writeInt(selectedItem.shopId);
						packet.out.writeInt(selectedItem.itemId);
						
						Game.sendRequest(packet);
						
						int responseId = packet.in.readInt();
						
						if (responseId == 3110501) {  
							
							Game.applyResponse(packet);
							
							MenuScreen.showMessage("Успех!");
							
						} else { 
							
							MenuScreen.showMessage("Провал!");
							
						}
						
					} catch (Exception e) { }
					
					LoadingScreen.close();
					
					// This re-enters the current list after a buy. The return skips the second
					// setState below.
					setState(super.state);
					
					return;

				}
				
				setState(super.state);
				
				break;
				
			}
			
			case 2: { // Return
				
				if (isConfirmClick) {
					
					// Loading indicator
					
					Game.loadingBar.show(false, true);
					Game.loadingBar.setSpeed(10);
					
					// Send packet
					
					packet = new Packet();
					
					try {
						
						packet.writeId(3110600);
						packet.out.writeInt(selectedItem.shopId);
						packet.out.writeInt(selectedItem.itemId);
						
						Game.sendRequest(packet);
						
						int responseId = packet.in.readInt();
						
						if (responseId == 3110601) {  
							
							Game.applyResponse(packet);
							
							MenuScreen.showMessage("Успех!");
							
						} else { 
							
							MenuScreen.showMessage("Провал!"); 
							
						}
						
					} catch (Exception e) { }
					
					LoadingScreen.close();
					
				}
				
				// The returns list is re-entered whether or not the return was confirmed.
				setState(102);
				
				break;
				
			}
			
		}
		
	}
	
}
