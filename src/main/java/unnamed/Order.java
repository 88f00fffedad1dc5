/*
 * One order: start and end points, a kind, a value and a delay. BattleNetThread.sendOrders writes
 * the fields in this order.
 */
package unnamed;

public final class Order {

  public int startX;
  public int startY;
  public int endX;
  public int endY;
  public byte kind;
  public int value;
  public int delay;

  public Order(int startX, int startY, int endX, int endY, byte kind, int value, int delay) {
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
    this.kind = kind;
    this.value = value;
    this.delay = delay;
  }
}
