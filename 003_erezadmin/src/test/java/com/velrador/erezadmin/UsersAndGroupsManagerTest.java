package com.velrador.erezadmin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UsersAndGroupsManagerTest {
	@Test
	public void encodePasswordHashesPlainTextAndKeepsAnEncodedValue() throws Exception {
		// SHA-1 of "password" is 5baa61e4c9b93f3f0682250b6cf8331b7ee68fd8
		assertEquals("{SHA}W6ph5Mm5Pz8GgiULbPgzG37mj9g=", UsersAndGroupsManager.encodePassword("password"));
		assertEquals("{SHA}kept as it is", UsersAndGroupsManager.encodePassword("{SHA}kept as it is"));
	}
}
