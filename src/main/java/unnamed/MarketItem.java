/*
 * Plain record for one market entry: a name and description, two ids that a buy or return request
 * sends back, and a price in gold.
 */
package unnamed;

public final class MarketItem {
      
      // Fields
      
      public String itemName, itemDescription;
      public int shopId, itemId, price;
      
			/*
				Cons
			*/
      public MarketItem(final String n, final String d, final int t, final int s, final int p) {
        
        itemName = n;
        itemDescription = d;
        shopId = t;
        itemId = s;
        price = p;
        
      }  
      
    }
