package com.garnelix.harmony.client.ui.browser.browserpanel;

//  Class: HtmlButtonThing
//  --------------------------------------------------------------------------
//   Description: A simple object that implements an "onClick" method that gets called from Javascript
//   Typical Usage:
//   HTML:
//   <script>
//    var myButton = new HtmlButtonThing()
//
//    GetButton()
//    {
//      return ( myButton );
//    }
//
//    OnMouseDown = myButton.onClick( 'OK' )
//   </script>
//
//   JAVA:
//    jsWindow.eval("GetButton()");
// --------------------------------------------------------------------------
public class HtmlButtonThing {
  private IHtmlUiButtonListener  listener = null;

  /**
   * registerButtonListener() must be called first. With no listener set, this throws
   * NullPointerException.
   */
  public void onClick( String i_buttonName ) {

        listener.onClick( i_buttonName );
    }

  public void registerButtonListener(  IHtmlUiButtonListener i_listener ) {

        listener = i_listener;
    }

        /**
         * The public no-argument constructor lets page script create the object.
         */
        public HtmlButtonThing(  ){
        }
  }
