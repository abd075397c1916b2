public class Strings_en extends LocaleStrings {
    
    // The English text - use escape sequences if necessary

    public Strings_en() {
        strings = new String[] {
            "Welcome to my little activity. Lucky you! You get to be me, Fex, " +
            "causing trouble in the Polyethyl residence. I do love to trash " +
            "pathetic Plastik homes. Pick up items in the Polyethyl\u2019s house " +
            "and use them to trash the place. You must destroy this " +
            "pretty home. But watch out for sleepwalking Roland Polyethyl. " +
            "Don\u2019t get too close to him. Roland ruins good demolition fun. " +
            "If Roland wakes up then you get caught and the ruse will " +
            "be up. Set traps for Roland with things in the house. " +
            "The traps will torment Roland in his sleepwalk. Bonus " +
            "points are given for making Roland slip, trip or get " +
            "shocked. Let\u2019s see how much of a troublemaker you " +
            "really are!"
        };
        
        pressAnyKey = "Press any key";
        emptyText = "";
        pausedText = "Paused";
    }
}
