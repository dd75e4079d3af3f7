/**
 * Registers Rhino's javax.script engine factory, so ServiceLoader-based script engine lookup can
 * find it.
 */
module org.mozilla.rhino.engine
{
    requires transitive org.mozilla.rhino;
    requires transitive java.scripting;

    exports org.mozilla.javascript.engine;

    provides javax.script.ScriptEngineFactory with org.mozilla.javascript.engine.RhinoScriptEngineFactory;
}
