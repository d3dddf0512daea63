/*
 * Holds a single event consumer; a second dispatchEventsTo replaces the first, and notify drops
 * events while none is set.
 */
package ds.nfm.addons.launcher;

import java.util.function.Consumer;

public abstract class EventSource {
    Consumer<PatchEvent> eventConsumer;

    public void dispatchEventsTo(Consumer<PatchEvent> consumer){
        eventConsumer = consumer;
    }

    protected void notify(PatchEvent event) {
        if (eventConsumer != null) {
            eventConsumer.accept(event);
        }
    }
}
