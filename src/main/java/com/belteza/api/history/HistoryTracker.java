package com.belteza.api.history;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The undo and redo stacks of the steps the user took.
 */
public class HistoryTracker {

    //One undoable step: what takes it back and what does it again
    private record Step(Runnable undo, Runnable redo) {
    }

    /**
     * push and pop work at the head, so the latest step is always on top.
     */
    private static final Deque<Step> undoStack = new ArrayDeque<>();
    private static final Deque<Step> redoStack = new ArrayDeque<>();
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(HistoryTracker.class);

    //Records a step that was just taken; a new step empties the redo stack
    public static synchronized void addStep(Runnable undo, Runnable redo) {
        undoStack.push(new Step(undo, redo));
        // Steps undone before this one can no longer be redone.
        redoStack.clear();
        fireChange();
    }

    public static synchronized void undo() {
        if (!undoStack.isEmpty()) {
            Step step = undoStack.pop();
            // The step is popped before it runs; if the undo throws, it is on neither stack.
            step.undo().run();
            redoStack.push(step);
            fireChange();
        }
    }

    public static synchronized void redo() {
        if (!redoStack.isEmpty()) {
            Step step = redoStack.pop();
            step.redo().run();
            undoStack.push(step);
            fireChange();
        }
    }

    //{undo stack holds a step, redo stack holds a step}
    public static synchronized boolean[] stacksHaveData() {
        // Index 0 is the undo stack, index 1 the redo stack.
        return new boolean[] {!undoStack.isEmpty(), !redoStack.isEmpty()};
    }

    public static void addUndoStateListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public static synchronized void clearHistoryTracker() {
        undoStack.clear();
        redoStack.clear();
        fireChange();
    }

    /**
     * Called with the class lock held, so listeners run inside it.
     */
    private static void fireChange() {
        //old value null so every change is told
        pcs.firePropertyChange("history", null, stacksHaveData()); //$NON-NLS-1$
    }
}
