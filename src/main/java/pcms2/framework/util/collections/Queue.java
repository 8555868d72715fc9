/*
 * FIFO queue on a circular array that doubles when full; push wakes waiting threads, and pop
 * blocks while the queue is empty.
 */
package pcms2.framework.util.collections;

public class Queue {

    private Object queue[] = new Object[8];
    private int head, tail;

    public synchronized boolean isEmpty() {
        return head == tail;
    }

    public synchronized void push(Object o) {
        queue[tail++] = o;
        if (tail >= queue.length) tail = 0;
        // Head equal to tail after a push means every slot is used; e.g. with eight slots and head
        // 3, five then three items are copied, giving head 0 and tail 8.
        if (tail == head) {
            Object[] new_queue = new Object[queue.length * 2];
            int rest = queue.length - head;
            System.arraycopy(queue, head, new_queue, 0, rest);
            System.arraycopy(queue, 0, new_queue, rest, head);
            head = 0;
            tail = queue.length;
            queue = new_queue;
        }
        notifyAll();
    }

    public synchronized Object pop() throws InterruptedException {
        while (head == tail) wait();
        Object result = queue[head++];
        if (head >= queue.length) head = 0;
        return result;
    }

}
