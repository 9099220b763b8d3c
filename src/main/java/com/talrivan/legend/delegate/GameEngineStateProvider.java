/*
 * Reports whether the engine can take SDK heartbeat and token events yet.
 */
package com.talrivan.legend.delegate;

public interface GameEngineStateProvider {
    boolean isGameEngineReadyForEvents();
}
