// Stand-in for Expo's Queues (expo-modules-core): where an AsyncFunction body runs.
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
