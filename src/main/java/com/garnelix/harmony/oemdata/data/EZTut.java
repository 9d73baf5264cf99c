package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

/**
 * Like EZHex, but for Tutor files.
 */
public class EZTut extends EZFile
{
    public EZTut( String i_filename ) throws IOException
    {
        super( i_filename );
    }

    public EZTut( byte[] i_inputArray )
    {
        super( i_inputArray );
    }


   /**
    * @return List of tutor commands from the header; holds a single
    * PowerToggle command if none were found
    */
   public List getTutorCommands()
   {
     Vector v = new Vector();
     Element inputParms = DomUtil.getSingleChild(
         getHeader(), "INPUTPARMS");
     if (inputParms!=null){
       generateTutorCommands(v,inputParms);
       // These asserts run only with assertions enabled. Otherwise an empty INPUTPARMS falls
       // through to the PowerToggle default.
       assert(v.size()>0);
     }else {
       Element postOptions = getPostOptions();
       assert(postOptions!=null);
       Element parameters = DomUtil.getSingleChild(postOptions, "PARAMETERS");
       // PARAMETERS must be present here, because generateTutorCommands iterates it directly.
       generateTutorCommands(v, parameters);
     }

     if (v.size()==0)
     {
           // no commands in the file: fall back to a power toggle command
           v.add(new TutorCommand("PowerToggle"));
     }
     return v;
   }

  private void generateTutorCommands(List v,Element parameters){
    // Commands keep file order, and duplicates are kept.
    for (Iterator it = parameters.elementIterator("PARAMETER"); it.hasNext();)
    {
      Element item = (Element) it.next();
      String key = DomUtil.getXmlValue(item, "KEY");
      // only "KeyName" parameters carry commands.
      if (key.equals("KeyName"))
      {
        String CommandName = DomUtil.getXmlValue(item, "VALUE");
        v.add(new TutorCommand(CommandName));
      }

    }

  }
   /**
     * @return the COMPLETEPOSTOPTIONS element of the header.
     */
    public Element getCompletePostOptions()
    {
        return DomUtil.getSingleChild(getHeader(), "COMPLETEPOSTOPTIONS");
    }

    public Element getPostOptions()
    {
        return DomUtil.getSingleChild(getHeader(), "POSTOPTIONS");
    }


}
