/*
 * Checks that executeReturn returns the whole output of a command that writes "y" and a newline
 * 100000 times, 200000 characters in all. The timeout fails the test if collecting the output
 * stalls.
 */
package com.garnelix.harmony.cognac.mac.workaround;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ShellCommanderTest
{
    @Test
    @Timeout(30)
    void returnsAnOutputLongerThanThePipeBuffer() throws Exception
    {
        String output = ShellCommander.executeReturn(new String[] { "sh", "-c", "yes | head -n 100000" });
        assertEquals(200000, output.length());
    }
}
