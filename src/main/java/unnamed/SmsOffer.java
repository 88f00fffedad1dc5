/*
 * Holds one SMS offer as read from the server for menu 85. The constructor takes its fields in the
 * same order as the reply record.
 */
package unnamed;

public final class SmsOffer {
    public String label;
    public int id;
    public String number;
    public String keyword;
    public String message;
    public int amount;

    public SmsOffer(String string, int n, String string2, String string3, String string4, int n2) {
        this.label = string;
        this.id = n;
        this.number = string2;
        this.keyword = string3;
        this.message = string4;
        this.amount = n2;
    }
}
