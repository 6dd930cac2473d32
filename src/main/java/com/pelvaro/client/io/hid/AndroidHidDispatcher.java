/*
 * Keeps a linked chain of input filters, ordered by a fixed table of driver positions, and
 * forwards Android key, touch, trackball and scroll events to the chain that is currently live.
 * addInputDriverFilter builds the pending chain in m_activeChain. startDispatching publishes that
 * chain's head to m_chainHead. stopDispatching and unlinkChain put the null filter back, so the
 * event methods always have a head to call and never test for null. A new head set after
 * startDispatching is not reached until startDispatching runs again, although filters linked
 * behind an already published head are reached at once.
 */
package com.pelvaro.client.io.hid;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelvaro.client.graphics.CtxPoint;

import java.util.Hashtable;

public class AndroidHidDispatcher implements HIDDispatcher 
{
    /**
     * The index of a name in this array is its chain position. A filter whose driver name is
     * missing here makes getDriverPosition throw, so with one entry only "WD" filters can be
     * added, at position 0.
     */
    private static final String[] STANDARD_INPUT_DRIVERS = {"WD"};
    /**
     * Head used whenever dispatching is off, so m_chainHead is never null.
     */
    private volatile InputDriverFilter m_nullChain = new NullInputDriverFilter();
    private Hashtable<String,Integer> m_positionsTable;

    // volatile so that the dispatching thread sees chain changes without locking
    protected volatile InputDriverFilter m_chainHead = m_nullChain;
    /**
     * The chain being assembled. It stays null until the first filter is added and is only read by
     * event dispatch after startDispatching copies it.
     */
    private volatile InputDriverFilter m_activeChain;
        
    public AndroidHidDispatcher()
    {
        // The positions table must exist before any addInputDriverFilter call, because
        // getDriverPosition reads it.
        initializeHashTable();
    }

    /* (non-Javadoc)
	 * @see com.pelvaro.client.io.hid.HIDDispatcher#addInputDriverFilter(com.pelvaro.client.io.hid.InputDriverFilter)
	 */
    @Override
	public void addInputDriverFilter(InputDriverFilter filter)
    {
        // An unknown driver name throws IllegalArgumentException here, before the chain is
        // changed.
        int position = getDriverPosition(filter); 
        
        if (m_activeChain != null) 
        {
            int activeChainPos = getDriverPosition(m_activeChain);
            
            // A lower position goes nearer the head. With positions 0 and 2, adding the filter at
            // 0 in front of a head at 2 makes the new filter the head.
            if (activeChainPos > position) 
            {
                // insert new filter into head of the chain
                filter.setNextFilter(m_activeChain);
                m_activeChain = filter;
            } else if (activeChainPos == position) 
            {
                // replace the chain's head
                filter.setNextFilter(m_activeChain.getNextFilterInChain());
                m_activeChain = filter;
                
            } else 
            {
                // this is not the first member of the chain, so we need to walk it
                // and find the correct insertion point
                InputDriverFilter after = m_activeChain;
                InputDriverFilter before = after;
                
                // before trails one step behind after. The head's position is below the new one in
                // this branch, so the loop runs at least once, and it stops at the first filter
                // whose position is at least the new one.
                for (; after != null && getDriverPosition(after) < position; after = after.getNextFilterInChain())
                    before = after;
                
                // A filter at the same position is skipped, so the new filter takes its place
                // instead of sitting next to it.
                if (after != null && getDriverPosition(after) == position) 
                {
                    // replace existing filter with this one
                    after = after.getNextFilterInChain();
                }

                // The predecessor is linked first and the successor second, which splices the new
                // filter between them. A null after makes it the tail.
                before.setNextFilter(filter);
                filter.setNextFilter(after);
            }
            
        } else 
        {
            // first member of the chain
            m_activeChain = filter;
        }
    }
    /* (non-Javadoc)
	 * @see com.pelvaro.client.io.hid.HIDDispatcher#getFilterChainHead()
	 */
    @Override
	public InputDriverFilter getFilterChainHead()
    {
        return m_activeChain;
    }
 
    /* (non-Javadoc)
	 * @see com.pelvaro.client.io.hid.HIDDispatcher#getHotkeyActionHandler()
	 */
    @Override
	public HotkeyActionHandler getHotkeyActionHandler()
    {
        return null;
    }
    
    /* (non-Javadoc)
	 * @see com.pelvaro.client.io.hid.HIDDispatcher#startDispatching()
	 */
    @Override
	public void startDispatching()
    {
        // Reading the volatile field once means the null test and the assignment see the same
        // chain.
        InputDriverFilter chain = m_activeChain;
        m_chainHead = (chain != null) ? chain : m_nullChain;
    }
    
    /* (non-Javadoc)
	 * @see com.pelvaro.client.io.hid.HIDDispatcher#stopDispatching()
	 */
    @Override
	public void stopDispatching()
    {
        m_chainHead = m_nullChain;
    }
    
    /* (non-Javadoc)
	 * @see com.pelvaro.client.io.hid.HIDDispatcher#unlinkChain()
	 */
    @Override
	public void unlinkChain()
    {
        // Dispatch is switched to the null filter before any links are cut, so events never walk a
        // half-unlinked chain.
        m_chainHead = m_nullChain;
        
        InputDriverFilter chain = m_activeChain;
            
        m_activeChain = null;
        
        // remove all filter objects from the chain
        while (chain != null) 
        {
            InputDriverFilter current = chain;
            
            chain = chain.getNextFilterInChain();
            // The next link is saved before it is cleared, which lets the loop go on and leaves no
            // filter pointing at another.
            current.setNextFilter(null);
        }  
    }
 
    
    /**  
     * Return position of a filter in the input driver chain. Filters with lower positions are closer to the
     * head of the chain.
     **/
    private int getDriverPosition(InputDriverFilter filter) 
    {
        // Lookup is by the filter's driver name only. Two filters with the same name share a
        // position, and the later one replaces the earlier.
        Integer position = (Integer) m_positionsTable.get(filter.getInputDriverName());
        if (position == null) 
            throw new IllegalArgumentException("Unknown InputDriver: " + filter.getInputDriverName() + " in class " + filter.getClass().getName());
        return position;
    }
    
    
    private void initializeHashTable()
    {   
        
        // Read from the STANDARD_INPUT_DRIVERS string[] array in order to determine 
        // the INPUT DRIVERS being used and hashTable size. The position in the 
        // array [priority] determines its priority in the hash
        String[] drivers = STANDARD_INPUT_DRIVERS;
        
        int length = drivers.length;
        m_positionsTable = new Hashtable<String,Integer>(length);
        
        for (int i = 0; i < length; ++i) 
        {
            // Add the NAME found in the array along with its corresponding INTEGER
            // representation of its position in the array
            m_positionsTable.put(drivers[i], new Integer(i));
        }
    }

   private void logKey(String methodName, int keyCode,int uniChar)
    {
      Log.v(methodName,"keyCode="+keyCode+" uniChar="+uniChar);
    }
   public void keyDown(KeyEvent event)
    {    	 
      // Key events carry the event's down time as the timestamp, no source, modifiers 0 and the
      // IME location.
      m_chainHead.keyboardPressed(null,event.getDownTime(),0,event.getKeyCode(),(char)event.getUnicodeChar(), InputDriverFilter.KEY_LOCATION_IME);
    }
   public void keyUp(KeyEvent event)
    {
      m_chainHead.keyboardReleased(null,event.getDownTime(),0,event.getKeyCode(),(char)event.getUnicodeChar(), InputDriverFilter.KEY_LOCATION_IME);
    }   
   public void keyPress(KeyEvent event)
    {
      char keyCode=(char)event.getUnicodeChar();
      m_chainHead.keyboardTyped(null, event.getDownTime(),event.getUnicodeChar(), keyCode, InputDriverFilter.KEY_LOCATION_IME);
    } 
   /**
    * Character-only input has no key code, so key is 0. These three use KEY_LOCATION_IME, and the
    * NonIme variants below send KEY_LOCATION_UNKNOWN instead.
    */
   public void unicodeKeyDown(char unicodeChar,long eventTime)
   {
     m_chainHead.keyboardPressed(null, eventTime, 0 , 0, unicodeChar, InputDriverFilter.KEY_LOCATION_IME);
   }
   public void unicodeKeyPress(char unicodeChar,long eventTime)
   {
     m_chainHead.keyboardTyped(null, eventTime, 0,unicodeChar, InputDriverFilter.KEY_LOCATION_IME);
   }
   public void unicodeKeyUp(char unicodeChar,long eventTime)
   {
      m_chainHead.keyboardReleased(null, eventTime, 0, 0, unicodeChar, InputDriverFilter.KEY_LOCATION_IME);
   }
   
   public void unicodeKeyDownNonIme(char unicodeChar,long eventTime)
   {
     m_chainHead.keyboardPressed(null, eventTime, 0 , 0, unicodeChar, InputDriverFilter.KEY_LOCATION_UNKNOWN);
   }
   public void unicodeKeyPressNonIme(char unicodeChar,long eventTime)
   {
     m_chainHead.keyboardTyped(null, eventTime, 0,unicodeChar, InputDriverFilter.KEY_LOCATION_UNKNOWN);
   }
   public void unicodeKeyUpNonIme(char unicodeChar,long eventTime)
   {
      m_chainHead.keyboardReleased(null, eventTime, 0, 0, unicodeChar, InputDriverFilter.KEY_LOCATION_UNKNOWN);
   }
	  
   public void mouseDown(MotionEvent event,int buttonNumber) 
   {		  
	   // Coordinates are truncated to whole pixels. The press is sent with modifiers 0, click
	   // count 1 and simulated false.
	   CtxPoint location = new CtxPoint();
	   location.x = (int)event.getX();
	   location.y = (int)event.getY();
	   m_chainHead.mouseButtonPressed(event,event.getEventTime(),buttonNumber,0,1,location,false);
   }  
   public void mouseUp(MotionEvent event,int buttonNumber) 
   {   	   
	   CtxPoint location = new CtxPoint();
	   location.x = (int)event.getX();
	   location.y = (int)event.getY();
	   m_chainHead.mouseButtonReleased(event,event.getEventTime(),buttonNumber,0,1,location,false);
   }
   public void mouseDoubleClick(MotionEvent event,int buttonNumber) 
   {
	   // simulate a double click: a single click followed by a press with a click count of 2
		   
	   CtxPoint location = new CtxPoint();
	   location.x = (int)event.getX();
	   location.y = (int)event.getY();
	   // The sequence is press with count 1, release, press with count 2, release, all at the same
	   // time and location.
	   m_chainHead.mouseButtonPressed(event,event.getEventTime(),buttonNumber,0,1,location,false);
	   m_chainHead.mouseButtonReleased(event,event.getEventTime(),buttonNumber,0,1,location,false);	   	   
	  
	   m_chainHead.mouseButtonPressed(event,event.getEventTime(),buttonNumber,0,2,location,false);
	   m_chainHead.mouseButtonReleased(event,event.getEventTime(),buttonNumber,0,1,location,false);	
   }
   
   public void mouseMoved(MotionEvent event) 
   {
	   CtxPoint location = new CtxPoint();
	   location.x = (int)event.getX();
	   location.y = (int)event.getY();
	   // A move is sent with no source and no buttons held.
	   m_chainHead.mouseMotionMoved(null,event.getEventTime(),0,0,location,false);
   }
   
   public void trackballMoved(MotionEvent event)
   {   
	   // Only the sign of Y matters: each trackball event gives one wheel step, -60 for positive Y
	   // and +60 for negative Y, and nothing when Y is 0.
	   if (event.getY() > 0)
    	    {	    	    
    		  m_chainHead.mouseWheelMoved(event,event.getEventTime(),-60);			
    	    }
    		else if (event.getY() < 0)
    		{
    		  m_chainHead.mouseWheelMoved(event,event.getEventTime(),60);
    		}       
   }
   
   public void mouseWheelMoved(MotionEvent event,float distanceY,int m_zoomScale)
   { 
	    int y;	
	    // Steps are |distanceY| / 30 at zoom 100 and / 70 otherwise, using integer division. For
	    // distanceY 95 at zoom 100 that is 3 steps of -60, and at another zoom it is 1 step. A
	    // distance below the divisor sends nothing.
	    if (distanceY > 0)
	    {	    	
	      if(m_zoomScale == 100)
	    	  y = ((int) Math.abs(distanceY)/30 );
		  else
		      y = ((int) Math.abs(distanceY)/70 );
		  
		   for(int i=0 ; i< y; i++)
		   m_chainHead.mouseWheelMoved(event,event.getEventTime(),-60);		
	    }
		else if (distanceY <= 0)
	    {		 
		  if(m_zoomScale == 100)
		    y = ((int) Math.abs(distanceY)/30 );
		  else
		    y = ((int) Math.abs(distanceY)/70 );
		  
		  for(int i=0 ; i< y; i++)
		  m_chainHead.mouseWheelMoved(event,event.getEventTime(),60);
		} 
   }

}
