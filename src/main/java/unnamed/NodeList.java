/*
 * Keeps EffectNode objects in a doubly linked list sorted by EffectNode.precedes. insertSorted
 * places one node and addAll merges a whole sorted list, addLast and addFirst handle the two ends,
 * and each adding path updates size.
 */
package unnamed;

/**
 * Links run backwards: from tail, next leads toward head, so head.next and tail.prev are null.
 * Walking from tail by next gives precedes order.
 */
public final class NodeList {
   public EffectNode head = null;
   public EffectNode tail = null;
   public int size = 0;

   public final void clear() {
      this.head = null;
      this.tail = null;
      this.size = 0;
   }

   private void addLast(EffectNode node) {
      if (this.tail == null) {
         this.head = node;
      } else {
         node.next = this.tail;
         this.tail.prev = node;
      }

      this.tail = node;
      ++this.size;
   }

   private void addFirst(EffectNode node) {
      if (this.head == null) {
         this.head = node;
         this.tail = node;
      } else {
         node.prev = this.head;
         this.head.next = node;
         this.head = node;
      }

      ++this.size;
   }

   /**
    * A node that precedes tail, or any node added to an empty list, becomes the new tail.
    * Otherwise the walk goes from tail toward head and links the node in front of the first node
    * it precedes, falling back to addFirst. With tail-to-head keys 1, 3, 5 and precedes meaning
    * smaller, inserting 4 lands between 3 and 5.
    */
   public final void insertSorted(EffectNode node) {
      if (this.tail != null && !node.precedes(this.tail)) {
         EffectNode last = this.tail;

         for(EffectNode candidate = last.next; candidate != null; candidate = candidate.next) {
            if (node.precedes(candidate)) {
               EffectNode previous = candidate.prev;
               candidate.prev = node;
               node.next = candidate;
               node.prev = previous;
               if (previous == null) {
                  this.tail = node;
               } else {
                  previous.next = node;
               }

               ++this.size;
               return;
            }
         }

         this.addFirst(node);
      } else {
         this.addLast(node);
      }
   }

   // Merges the nodes of another sorted list into this one.
   public final void addAll(NodeList other) {
      if (other.head == null) {
         return;
      }

      if (this.head == null) {
         this.head = other.head;
         this.tail = other.tail;
         this.size = other.size;
         return;
      }

      // Both lists are walked from their head ends. Each node of other is linked just head-side of
      // the first node of this list, going tailward, that precedes it. Nodes left when this list
      // runs out are linked past tail as one chain. other's fields still point at the moved nodes.
      EffectNode node = other.head;
      EffectNode current = this.head;
      int merged = 0;

      do {
         if (current.precedes(node)) {
            EffectNode nextToMerge = node.prev;
            EffectNode after = current.next;
            current.next = node;
            node.prev = current;
            node.next = after;
            if (after == null) {
               this.head = node;
            } else {
               after.prev = node;
            }

            ++this.size;
            ++merged;
            current = node;
            node = nextToMerge;
            if (nextToMerge == null) {
               return;
            }
         }
      } while ((current = current.prev) != null);

      node.next = this.tail;
      this.tail.prev = node;
      this.tail = other.tail;
      this.size += other.size - merged;
   }
}
