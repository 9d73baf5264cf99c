package com.garnelix.harmony.hid.commands;

/** Communicates with the Polar Pod to tell it to start and stop capturing the infrared signal.*/
public class InfraredCommand extends CommonPacket
{

    /**
     * Constructor for Infrared Commands
     * @param i_Code Command Code
     */
    public InfraredCommand(int i_Code)
    {
        // This is a one-byte packet: the command byte with a count of 0.
        super(PACKET_OUTPUT, 1);

        switch (i_Code)
        {
        case COMMAND_START_IRCAP:
        case COMMAND_STOP_IRCAP:
            setCommandCode(i_Code);
            setNumBytes(0);
            break;
        default:
            // Any other code leaves the packet without a command byte.
            assert(false);
            break;
        }
    }

    /**
     * Return the Infrared Data Packet
     * @return New instance of the InfraredData packet
     */
    public InfraredData getData(byte[] response)
    {
        return new InfraredData(response);
    }

}
