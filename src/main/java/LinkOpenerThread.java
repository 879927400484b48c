final class LinkOpenerThread extends Thread{
	public final void run(){


		try{
		GameMidlet.app.exiting = true;
		 GameMidlet.app.platformRequest(link());
		}catch(Exception e){
		e.printStackTrace();
		}
		finally{
				GameMidlet.app.notifyDestroyed();
		}
	}

	/** The more-games link: the first entry of the DCHOC-5 list (as GameScreen.getAppText reads it) that is not "none". */
	static String link(){
		// The appended separator gives the last entry a terminator, so indexOf still finds its
		// end.
		String list = GameScreen.getAppText(5) + "!.!";
		int from = 0;
		while (list.startsWith("none!.!", from))
			from += 7;
		return list.substring(from, list.indexOf("!.!", from));
	}
}
