package com.evtazo.joyspace.home.queue;

import java.util.LinkedList;

import org.springframework.stereotype.Component;

@Component
public class PrinterWindowsTaskQueue {
    private LinkedList<Boolean> printerWindowsTaskQueue = new LinkedList<>();

    public void enqueue(Boolean taskItem) {
        // Caps the window at three entries: with three stored, the oldest is dropped before
        // adding.
        if (printerWindowsTaskQueue.size() >= 3) {
            printerWindowsTaskQueue.removeFirst();
        }
        printerWindowsTaskQueue.add(taskItem);
    }

    public void removeFirst() {
        printerWindowsTaskQueue.removeFirst();
    }

    public boolean isEnough() {
        // True only when exactly three entries are held and all are true.
        return printerWindowsTaskQueue.size() == 3 ? printerWindowsTaskQueue.stream().filter(it -> it.equals(true)).count() == printerWindowsTaskQueue.size() : false;
    }
}
