/**
 * Entry canvas that starts a GameLoader and supplies the loading-screen message.
 */
public class Main extends GameCanvas {

    protected void startGame(){
        
        startLoader(new GameLoader(this), 50);
    }
    
    protected String getLoadingMessage(){
    
        return "Loading graphics & cool stuff (360Kb)...";
    }
}
