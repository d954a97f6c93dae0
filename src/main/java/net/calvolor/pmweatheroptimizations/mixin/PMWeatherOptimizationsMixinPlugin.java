/*
 * Rewrites classes right after specific mixins are applied, wrapping the PMWeather handler calls
 * placed inside Minecraft methods with run-time switches. postApply picks a transform by the
 * suffix of the mixin class name and demands an exact count of rewritten sites. Any other count
 * throws IllegalStateException, so an unexpected target layout stops loading instead of leaving
 * the class half-patched. Each transform scans method instructions for a call whose owner, name
 * tail and descriptor all match. It then surrounds that call with calls into OptimizationState,
 * PrecipitationGate or RainQueryCache, which decide at run time whether the handler runs.
 */
package net.calvolor.pmweatheroptimizations.mixin;

import java.util.List;
import java.util.Set;

import net.calvolor.pmweatheroptimizations.OptimizationState;
import net.calvolor.pmweatheroptimizations.PrecipitationGate;
import net.calvolor.pmweatheroptimizations.RainQueryCache;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class PMWeatherOptimizationsMixinPlugin implements IMixinConfigPlugin {
   /**
    * Owners use ASM internal, slash-separated names so they compare directly with
    * MethodInsnNode.owner.
    */
   private static final String SERVER_LEVEL = "net/minecraft/server/level/ServerLevel";
   /**
    * Handler methods merged into a target get a generated prefix, so only this stable tail is
    * compared, using endsWith.
    */
   private static final String PMWEATHER_CHUNK_HANDLER_SUFFIX = "$pmweather$editTickChunk";
   private static final String CHUNK_HANDLER_DESCRIPTOR = "(Lnet/minecraft/world/level/chunk/LevelChunk;ILorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V";
   private static final String PMWEATHER_PRECIPITATION_HANDLER_SUFFIX = "$pmweather$editTickPrecipitation";
   private static final String PRECIPITATION_HANDLER_DESCRIPTOR = "(Lnet/minecraft/core/BlockPos;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V";
   private static final String LEVEL = "net/minecraft/world/level/Level";
   private static final String PMWEATHER_RAIN_HANDLER_SUFFIX = "$pmweather$editRainingAt";
   private static final String RAIN_HANDLER_DESCRIPTOR = "(Lnet/minecraft/core/BlockPos;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V";
   private static final String THERMODYNAMIC_ENGINE = "dev/protomanly/pmweather/weather/ThermodynamicEngine";
   /**
    * samplePoint's full descriptor; matching it exactly leaves any other overload named
    * samplePoint untouched.
    */
   private static final String SAMPLE_POINT_DESCRIPTOR = "(Ldev/protomanly/pmweather/weather/WeatherHandler;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;ILjava/lang/Integer;ZZ)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;";

   @Override
   public void onLoad(String mixinPackage) {
   }

   @Override
   public String getRefMapperConfig() {
      return null;
   }

   @Override
   public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
      // No mixin is filtered out here; postApply only post-processes.
      return true;
   }

   @Override
   public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
   }

   @Override
   public List<String> getMixins() {
      // Null adds no mixins beyond those listed in the config.
      return null;
   }

   @Override
   public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
   }

   @Override
   public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
      // Dispatch is by mixin class name, so each rewrite runs on the class that mixin targeted,
      // just after it was applied.
      if (mixinClassName.endsWith(".LevelRainQueryMixin")) {
         int guarded = guardRainQueryCall(targetClass);
         // isRainingAt must contain exactly four matching handler calls; any other count means the
         // layout is not the expected one.
         if (guarded != 4) {
            throw new IllegalStateException("Expected four PMWeather editRainingAt handler calls, found " + guarded + ". PMWeather 0.16.4 is required.");
         }
         return;
      }

      if (mixinClassName.endsWith(".ThermodynamicEngineMixin")) {
         int transformed = shortCircuitPrecipitationTemperature(targetClass);
         if (transformed != 1) {
            throw new IllegalStateException("Expected one exact PMWeather precipitation temperature anchor, found " + transformed + ". PMWeather 0.16.4 is required.");
         }
         return;
      }

      // Other mixins need no post-processing.
      if (!mixinClassName.endsWith(".ServerLevelChunkMixin")) {
         return;
      }
      // Both ServerLevel rewrites act on the same class; the chunk guard is checked first, and
      // each must hit exactly one call.
      int guardedChunkCalls = guardChunkScanCall(targetClass);
      if (guardedChunkCalls != 1) {
         throw new IllegalStateException("Expected one PMWeather editTickChunk handler call, found " + guardedChunkCalls + ". PMWeather 0.16.4 is required.");
      }

      int guarded = guardPrecipitationCall(targetClass);
      if (guarded != 1) {
         throw new IllegalStateException("Expected one PMWeather editTickPrecipitation handler call, found " + guarded + ". PMWeather 0.16.4 is required.");
      }
   }

   /**
    * In samplePoint, finds a getPressureAtHeight(FFFF)F call fed by exactly FLOAD 21, FLOAD 44,
    * ILOAD 20, I2F and FLOAD 33. Before the first of those loads it inserts a branch that returns
    * PrecipitationGate.temperatureResult when useTemperatureOnly is true. Returns the number of
    * sites patched.
    */
   public static int shortCircuitPrecipitationTemperature(ClassNode targetClass) {
      int transformed = 0;
      for (MethodNode method : targetClass.methods) {
         if (!method.name.equals("samplePoint") || !method.desc.equals(SAMPLE_POINT_DESCRIPTOR)) {
            continue;
         }

         // toArray takes a snapshot, so nodes inserted during the loop are not visited again.
         for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (!(instruction instanceof MethodInsnNode call)
                  || call.getOpcode() != Opcodes.INVOKESTATIC
                  || !call.owner.equals(THERMODYNAMIC_ENGINE)
                  || !call.name.equals("getPressureAtHeight")
                  || !call.desc.equals("(FFFF)F")) {
               continue;
            }

            // Walks back over the argument loads in reverse push order; a null from
            // previousExecutable at the list start fails the checks below.
            AbstractInsnNode surfacePressure = previousExecutable(call);
            AbstractInsnNode elevationToFloat = previousExecutable(surfacePressure);
            AbstractInsnNode elevation = previousExecutable(elevationToFloat);
            AbstractInsnNode temperature = previousExecutable(elevation);
            AbstractInsnNode aboveSeaLevel = previousExecutable(temperature);
            // Any mismatch in opcode or slot skips the site, so a changed local layout yields a
            // count other than one and postApply throws.
            if (!(surfacePressure instanceof VarInsnNode pressureLoad)
                  || pressureLoad.getOpcode() != Opcodes.FLOAD || pressureLoad.var != 33
                  || elevationToFloat == null || elevationToFloat.getOpcode() != Opcodes.I2F
                  || !(elevation instanceof VarInsnNode elevationLoad)
                  || elevationLoad.getOpcode() != Opcodes.ILOAD || elevationLoad.var != 20
                  || !(temperature instanceof VarInsnNode temperatureLoad)
                  || temperatureLoad.getOpcode() != Opcodes.FLOAD || temperatureLoad.var != 44
                  || !(aboveSeaLevel instanceof VarInsnNode aboveSeaLevelLoad)
                  || aboveSeaLevelLoad.getOpcode() != Opcodes.FLOAD || aboveSeaLevelLoad.var != 21) {
               continue;
            }

            // nativePath marks the untouched code: when useTemperatureOnly returns false, IFEQ
            // lands here and the original loads and call run as before.
            LabelNode nativePath = new LabelNode();
            InsnList shortcut = new InsnList();
            // Slot 2 is passed where useTemperatureOnly expects a Level.
            shortcut.add(new VarInsnNode(Opcodes.ALOAD, 2));
            shortcut.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                  Type.getInternalName(PrecipitationGate.class),
                  "useTemperatureOnly",
                  "(Lnet/minecraft/world/level/Level;)Z",
                  false));
            shortcut.add(new JumpInsnNode(Opcodes.IFEQ, nativePath));
            // Slots 0 to 4, 6 and 7 go in order to temperatureResult as WeatherHandler, Vec3,
            // Level, RadarBlockEntity, int and two booleans. Slot 5 is skipped and the float from
            // slot 44 comes last.
            shortcut.add(new VarInsnNode(Opcodes.ALOAD, 0));
            shortcut.add(new VarInsnNode(Opcodes.ALOAD, 1));
            shortcut.add(new VarInsnNode(Opcodes.ALOAD, 2));
            shortcut.add(new VarInsnNode(Opcodes.ALOAD, 3));
            shortcut.add(new VarInsnNode(Opcodes.ILOAD, 4));
            shortcut.add(new VarInsnNode(Opcodes.ILOAD, 6));
            shortcut.add(new VarInsnNode(Opcodes.ILOAD, 7));
            shortcut.add(new VarInsnNode(Opcodes.FLOAD, temperatureLoad.var));
            shortcut.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                  Type.getInternalName(PrecipitationGate.class),
                  "temperatureResult",
                  "(Ldev/protomanly/pmweather/weather/WeatherHandler;"
                        + "Lnet/minecraft/world/phys/Vec3;"
                        + "Lnet/minecraft/world/level/Level;"
                        + "Ldev/protomanly/pmweather/block/entity/RadarBlockEntity;"
                        + "IZZF)Ldev/protomanly/pmweather/weather/ThermodynamicEngine$AtmosphericDataPoint;",
                  false));
            // On the shortcut path the rest of samplePoint never runs.
            shortcut.add(new InsnNode(Opcodes.ARETURN));
            shortcut.add(nativePath);
            // Inserting before the first argument load leaves the operand stack exactly as the
            // original call expects when control falls through to nativePath.
            method.instructions.insertBefore(aboveSeaLevel, shortcut);
            transformed++;
         }
      }
      return transformed;
   }

   /**
    * Steps back to the nearest real instruction, skipping labels, line numbers and frames, which
    * have opcode -1 in ASM. Returns null for null input or when nothing precedes.
    */
   private static AbstractInsnNode previousExecutable(AbstractInsnNode instruction) {
      AbstractInsnNode previous = instruction == null ? null : instruction.getPrevious();
      while (previous != null && previous.getOpcode() < 0) {
         previous = previous.getPrevious();
      }
      return previous;
   }

   /**
    * Wraps each matching editTickChunk handler call in tickChunk. When OptimizationState.isEnabled
    * is true the handler's arguments are popped and the call is skipped; otherwise it runs
    * unchanged. Returns the number of wrapped calls.
    */
   public static int guardChunkScanCall(ClassNode targetClass) {
      int guarded = 0;
      for (MethodNode method : targetClass.methods) {
         if (!method.name.equals("tickChunk")) {
            continue;
         }

         for (AbstractInsnNode instruction : method.instructions) {
            if (!(instruction instanceof MethodInsnNode call)
                  || call.getOpcode() != Opcodes.INVOKEVIRTUAL
                  || !call.owner.equals(SERVER_LEVEL)
                  || !call.name.endsWith(PMWEATHER_CHUNK_HANDLER_SUFFIX)
                  || !call.desc.equals(CHUNK_HANDLER_DESCRIPTOR)) {
               continue;
            }

            LabelNode invokeHandler = new LabelNode();
            LabelNode afterHandler = new LabelNode();
            InsnList gate = new InsnList();
            // Before the call the stack holds, bottom to top, the ServerLevel receiver, chunk,
            // randomTickSpeed and CallbackInfo. IFEQ sends the disabled case to invokeHandler,
            // placed just before the call.
            gate.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                  Type.getInternalName(OptimizationState.class), "isEnabled", "()Z", false));
            gate.add(new JumpInsnNode(Opcodes.IFEQ, invokeHandler));
            // The four pops remove exactly what the void call would have consumed, so the stack
            // matches the after-call state before the jump.
            gate.add(new InsnNode(Opcodes.POP)); // CallbackInfo
            gate.add(new InsnNode(Opcodes.POP)); // randomTickSpeed
            gate.add(new InsnNode(Opcodes.POP)); // chunk
            gate.add(new InsnNode(Opcodes.POP)); // ServerLevel
            gate.add(new JumpInsnNode(Opcodes.GOTO, afterHandler));
            gate.add(invokeHandler);

            method.instructions.insertBefore(call, gate);
            // afterHandler sits directly after the call, so both paths rejoin with the same stack.
            method.instructions.insert(call, afterHandler);
            guarded++;
         }
      }
      return guarded;
   }

   /**
    * Wraps the editTickPrecipitation call in tickPrecipitation the same way, but
    * PrecipitationGate.begin decides, given slots 0 and 1 as ServerLevel and BlockPos.
    * PrecipitationGate.end runs after the handler, and only on the path that invoked it.
    */
   public static int guardPrecipitationCall(ClassNode targetClass) {
      int guarded = 0;
      for (MethodNode method : targetClass.methods) {
         if (!method.name.equals("tickPrecipitation")) {
            continue;
         }

         for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (!(instruction instanceof MethodInsnNode call)
                  || call.getOpcode() != Opcodes.INVOKEVIRTUAL
                  || !call.owner.equals(SERVER_LEVEL)
                  || !call.name.endsWith(PMWEATHER_PRECIPITATION_HANDLER_SUFFIX)
                  || !call.desc.equals(PRECIPITATION_HANDLER_DESCRIPTOR)) {
               continue;
            }

            LabelNode invokeHandler = new LabelNode();
            LabelNode afterHandler = new LabelNode();
            InsnList gate = new InsnList();
            gate.add(new VarInsnNode(Opcodes.ALOAD, 0));
            gate.add(new VarInsnNode(Opcodes.ALOAD, 1));
            gate.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                  Type.getInternalName(PrecipitationGate.class), "begin",
                  "(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)Z", false));
            // A true result from begin runs the handler; false pops its three arguments and jumps
            // past both the call and end.
            gate.add(new JumpInsnNode(Opcodes.IFNE, invokeHandler));
            gate.add(new InsnNode(Opcodes.POP)); // CallbackInfo
            gate.add(new InsnNode(Opcodes.POP)); // BlockPos
            gate.add(new InsnNode(Opcodes.POP)); // ServerLevel
            gate.add(new JumpInsnNode(Opcodes.GOTO, afterHandler));
            gate.add(invokeHandler);

            method.instructions.insertBefore(call, gate);

            // end comes before afterHandler, so each begin that returned true is followed by end
            // once the handler returns, and the skipped path never reaches end.
            InsnList cleanup = new InsnList();
            cleanup.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                  Type.getInternalName(PrecipitationGate.class), "end", "()V", false));
            cleanup.add(afterHandler);
            method.instructions.insert(call, cleanup);
            guarded++;
         }
      }
      return guarded;
   }

   /**
    * In isRainingAt(BlockPos), asks RainQueryCache.useCached before each editRainingAt handler
    * call; true skips the handler. Otherwise the handler runs and store then receives the same
    * arguments. Returns the number of wrapped calls.
    */
   public static int guardRainQueryCall(ClassNode targetClass) {
      int guarded = 0;
      for (MethodNode method : targetClass.methods) {
         if (!method.name.equals("isRainingAt") || !method.desc.equals("(Lnet/minecraft/core/BlockPos;)Z")) {
            continue;
         }

         for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (!(instruction instanceof MethodInsnNode call)
                  || call.getOpcode() != Opcodes.INVOKEVIRTUAL
                  || !call.owner.equals(LEVEL)
                  || !call.name.endsWith(PMWEATHER_RAIN_HANDLER_SUFFIX)
                  || !call.desc.equals(RAIN_HANDLER_DESCRIPTOR)) {
               continue;
            }

            // Each call site takes three fresh slots from maxLocals: with maxLocals 2, the first
            // site gets 2, 3 and 4, the next 5, 6 and 7, and so on for all four.
            int levelLocal = method.maxLocals++;
            int positionLocal = method.maxLocals++;
            int callbackLocal = method.maxLocals++;
            LabelNode afterHandler = new LabelNode();
            InsnList gate = new InsnList();
            // Stores pop the top first, so the callback, position and level are saved in reverse,
            // then reloaded in call order.
            gate.add(new VarInsnNode(Opcodes.ASTORE, callbackLocal));
            gate.add(new VarInsnNode(Opcodes.ASTORE, positionLocal));
            gate.add(new VarInsnNode(Opcodes.ASTORE, levelLocal));
            gate.add(new VarInsnNode(Opcodes.ALOAD, levelLocal));
            gate.add(new VarInsnNode(Opcodes.ALOAD, positionLocal));
            gate.add(new VarInsnNode(Opcodes.ALOAD, callbackLocal));
            gate.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                  Type.getInternalName(RainQueryCache.class), "useCached",
                  "(Lnet/minecraft/world/level/Level;"
                        + "Lnet/minecraft/core/BlockPos;"
                        + "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)Z", false));
            // When useCached returns true it jumps past both the handler and store; its own call
            // consumed the three values, so the stack matches the after-call state.
            gate.add(new JumpInsnNode(Opcodes.IFNE, afterHandler));
            // Reloads the saved arguments for the original handler call that follows.
            gate.add(new VarInsnNode(Opcodes.ALOAD, levelLocal));
            gate.add(new VarInsnNode(Opcodes.ALOAD, positionLocal));
            gate.add(new VarInsnNode(Opcodes.ALOAD, callbackLocal));
            method.instructions.insertBefore(call, gate);

            // store gets the same level, position and callback after the handler has run, so it
            // sees the callback as the handler left it.
            InsnList store = new InsnList();
            store.add(new VarInsnNode(Opcodes.ALOAD, levelLocal));
            store.add(new VarInsnNode(Opcodes.ALOAD, positionLocal));
            store.add(new VarInsnNode(Opcodes.ALOAD, callbackLocal));
            store.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                  Type.getInternalName(RainQueryCache.class), "store",
                  "(Lnet/minecraft/world/level/Level;"
                        + "Lnet/minecraft/core/BlockPos;"
                        + "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V", false));
            store.add(afterHandler);
            method.instructions.insert(call, store);
            guarded++;
         }
      }
      return guarded;
   }
}
