package id.valbetec.android.utils;

import java.util.ArrayList;

/**
 * The tabs in the order they were selected, the latest last. A tab stands in it once: selecting
 * it again moves it to the top.
 */
public class FragmentHistory {

    private final ArrayList<Integer> stack = new ArrayList<>();

    public void push(int position) {
        stack.remove(Integer.valueOf(position));
        stack.add(position);
    }

    /**
     * Drops the latest tab and returns the one selected before it.
     */
    public int popPrevious() {
        stack.remove(stack.size() - 1);
        return stack.get(stack.size() - 1);
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public int getStackSize() {
        return stack.size();
    }

    public void emptyStack() {
        stack.clear();
    }
}
