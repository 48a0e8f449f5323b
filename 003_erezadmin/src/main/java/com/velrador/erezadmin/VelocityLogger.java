/*
 * Forwards every Velocity log message to the servlet's log with a "Velocity " prefix, ignoring the
 * level.
 */
package com.velrador.erezadmin;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

public class VelocityLogger implements LogSystem {

	public void logVelocityMessage(int level, String message) {
		AdminServlet.fInstance.log("Velocity "+message);
	}

	public void init(RuntimeServices runtimeServices) throws Exception {
	}

}
