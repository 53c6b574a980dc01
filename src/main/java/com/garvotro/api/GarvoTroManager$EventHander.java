package com.garvotro.api;

import com.garvotro.api.entity.WPRequestEvent;
import com.garvotro.api.impl.MyLogger;

public class GarvoTroManager$EventHander implements Runnable {

		final GarvoTroManager manager;

		public GarvoTroManager$EventHander(GarvoTroManager manager) {
			this.manager = manager;
		}

		/**
		 * Handles at most one event per call. It waits first until the scan handler is ready, then
		 * until an event is queued. It holds the queue lock while polling for readiness, so
		 * addRequestEvent blocks until then.
		 */
		private boolean handleFirstEvent() {

			try {
				if (manager.pendingEvents != null) {
					synchronized (manager.pendingEvents) {
						while (!manager.mHandler.isReady()) {
							Thread.sleep(100);
						}
						while (manager.pendingEvents.isEmpty()) {
							try {
								// wait releases the lock. The loop checks again because
								// notifyEventHandler can wake it with nothing queued.
								manager.pendingEvents.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						Object temp = manager.pendingEvents.getFirst();
						if (temp != null) {
							WPRequestEvent event = (WPRequestEvent) temp;
							// Events with any other code are removed without any action.
							switch (event.getEvent()) {
							// collect request
							case 1001:
								manager.mHandler.requestSendCollect();
								break;
							// location request
							case 1000:
								manager.mHandler.requestLocation();
								break;
							}

							// The event is removed only after dispatch. If the handler call
							// throws, the event stays at the head and is tried again on the next
							// pass.
							manager.pendingEvents.remove(event);
							return true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				MyLogger.log("ee1-" + e.toString());
			}

			return false;
		}

		@Override
		public void run() {
			try {
				while (true) {
					handleFirstEvent();
					Thread.sleep(10);
				}
			} catch (Exception e) {
				// interrupted: stop handling events
			}
		}

	}
