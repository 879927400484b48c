final class LinkOpenerThread extends Thread{
	public final void run(){


		try{
		GameMidlet.app.exiting = true;
		 GameMidlet.app.platformRequest("http://portal.example/go/link");
		}catch(Exception e){
		e.printStackTrace();
		return;
		}
		finally{
				GameMidlet.app.notifyDestroyed();
		}
	}
}
