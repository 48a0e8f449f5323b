package com.velrador.erezadmin;

import javax.servlet.GenericServlet;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

public class VelocityLogger implements LogSystem {

	public void logVelocityMessage(int arg0, String arg1) {
		((javax.servlet.GenericServlet)AdminServlet.fInstance).log("Velocity "+arg1);
	}

	public void init(RuntimeServices arg0) throws Exception {
	}

}
