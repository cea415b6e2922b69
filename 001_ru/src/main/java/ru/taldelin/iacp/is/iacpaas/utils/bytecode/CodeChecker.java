package ru.taldelin.iacp.is.iacpaas.utils.bytecode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Проверка байт-кода классов на соответствие разрешённым пакетам
 */
public class CodeChecker {

	public static final Logger L = LoggerFactory.getLogger(CodeChecker.class);
	/**
	 * Проводит проверку CLASS файла
	 * @param fileName имя файла class
	 * @param allowedPackages массив разрешённых пакетов (заканчиваются маской, например <code>ru/taldelin/iacp/is/*</code>)
	 * @param forbiddenClasses массив запрещённых пакетов или маскированных пакетов <code>ru/taldelin/iacp/is/iacpaas/storage/*</code>
	 * @return true, если все пакеты разрешены
	 * @throws Throwable если найден запрещённый пакет или при ошибке чтения
	 */
	public boolean checkClassPackages(String fileName, String[] allowedPackages, String[] forbiddenClasses)
		throws Throwable
	{
		return checkClassPackages(Files.readAllBytes(new File(fileName).toPath()), allowedPackages, forbiddenClasses);
	}

	/**
	 * Проводит проверку JAR файла
	 * @param fileName имя файла jar
	 * @param allowedPackages массив разрешённых пакетов (заканчиваются маской, например <code>ru/taldelin/iacp/is/*</code>)
	 * @param forbiddenClasses массив запрещённых пакетов или маскированных пакетов <code>ru/taldelin/iacp/is/iacpaas/storage/*</code>
	 * @return true, если все пакеты разрешены
	 * @throws Throwable если найден запрещённый пакет или при ошибке чтения
	 */
	public boolean checkJarPackages(String fileName, String[] allowedPackages, String[] forbiddenClasses)
		throws Throwable
	{
		File file = new File(fileName);
		InputStream input = new FileInputStream(file);
		try {
			JarInputStream in = new JarInputStream(input);
			try {
				return checkJar(in, allowedPackages, forbiddenClasses);
			} finally {
				in.close();
			}
		} finally {
			input.close();
		}
	}

	/**
	 * Проводит проверку байт-кода класса
	 * @param classBytes массив байт
	 * @param allowedPackages массив разрешённых пакетов (заканчиваются маской, например <code>ru/taldelin/iacp/is/*</code> или не заканчиваются для единственного класса)
	 * @param forbiddenClasses массив запрещённых пакетов или маскированных пакетов <code>ru/taldelin/iacp/is/iacpaas/utils/*</code>
	 * @return true, если все пакеты разрешены
	 * @throws Throwable если найден запрещённый пакет
	 */
	public boolean checkClassPackages(byte[] classBytes, String[] allowedPackages, String[] forbiddenClasses)
		throws Throwable
	{
		ClassDependencyVisitor visitor = new ClassDependencyVisitor();
		ClassReader classReader = new ClassReader(classBytes);
		L.trace("Starting code check of class's bytes.");
		checkClass(visitor, classReader, allowedPackages, forbiddenClasses);
		return true;
	}

	/**
	 * Проводит проверку JAR, заданного массивом байт
	 * @param jarBytes массив байт
	 * @param allowedPackages массив разрешённых пакетов (заканчиваются маской, например <code>ru/taldelin/iacp/is/*</code>)
	 * @param forbiddenClasses массив запрещённых пакетов или маскированных пакетов <code>ru/taldelin/iacp/is/iacpaas/utils/*</code>
	 * @return true, если все пакеты разрешены
	 * @throws Throwable если найден запрещённый пакет или при ошибке чтения
	 */
	public boolean checkJarPackages(byte[] jarBytes, String[] allowedPackages, String[] forbiddenClasses)
		throws Throwable
	{
		return checkJar(new JarInputStream(new ByteArrayInputStream(jarBytes)), allowedPackages, forbiddenClasses);
	}

	public boolean checkJar(JarInputStream jarInputStream, String[] allowedPackages, String[] forbiddenClasses)
		throws Throwable
	{
		ClassDependencyVisitor visitor = new ClassDependencyVisitor();
		JarEntry entry;
		while((entry = jarInputStream.getNextJarEntry()) != null) {
			// process class
			if(!entry.isDirectory()) {
				if(entry.getName().toLowerCase().endsWith(".class")) {
					ClassReader classReader = new ClassReader(jarInputStream);
					checkClass(visitor, classReader, allowedPackages, forbiddenClasses);
				}
			}
		}
		return true;
	}


	private void checkClass(ClassDependencyVisitor visitor, ClassReader classReader, String[] allowedPackages, String[] forbiddenClasses)
		throws Throwable
	{
		classReader.accept(visitor, 0);
		Set<String> packages = visitor.getPackages();
		String className = classReader.getClassName();
		packages.remove(className); // не учитываем свой класс
		for(String packageName : packages) {
			boolean packageIsAllowed = false;
			boolean isPriorityAllowed = false;
			for(String allowedPackage : allowedPackages) {
				boolean isMask = allowedPackage.endsWith("/*");
				allowedPackage = isMask ? allowedPackage.substring(0, allowedPackage.length() - 2) : allowedPackage;
				boolean isPriority = allowedPackage.startsWith("!");
				allowedPackage = isPriority ? allowedPackage.substring(1) : allowedPackage;
				if((isMask && packageName.startsWith(allowedPackage)) || (!isMask && packageName.equals(allowedPackage))) {
					packageIsAllowed = true;
					if(isPriority)
						isPriorityAllowed = true;
					break;
				}
			}
			if(packageIsAllowed && !isPriorityAllowed) {
				for(String forbiddenClass : forbiddenClasses) {
					boolean isMask = forbiddenClass.endsWith("/*");
					forbiddenClass = isMask ? forbiddenClass.substring(0, forbiddenClass.length() - 2) : forbiddenClass;
					if((isMask && packageName.startsWith(forbiddenClass)) || (!isMask && packageName.equals(forbiddenClass))) {
						packageIsAllowed = false;
						break;
					}
				}
			}
			if(!packageIsAllowed) {
				L.trace("Class '" + className + "' contains references to a package '" + packageName + "' that is not among the allowed ones.");
				throw new Exception("Forbidden package (class) '" + packageName + "' found in class '" + className + "'");
			}
		}
		L.trace("Class is valid");
	}
	/**
	 * класс посетителя классов. Собирает пакеты, с которыми работает класс
	 */
	public class ClassDependencyVisitor extends ClassVisitor
	{
		private Set<String> packages = new HashSet<>();
		private void addName(String name) {
			if(name == null) return;
			packages.add(name);
		}

		ClassDependencyVisitor() {
			super(Opcodes.ASM7);
		}

		Set<String> getPackages() { return packages; }

		//посетитель заголовка класса
		@Override
		public void visit(int version, int access, String name,
						  String signature, String superName, String[] interfaces) {
			addName(name);
			addName(superName);
			if(interfaces != null)
				for(String iface : interfaces)
					addName(iface);
		}

		//посетитель внутреннеего класса
		@Override
		public void visitInnerClass(String name, String outerName,
									String innerName, int access) {
			addName(name);
		}

		//посетитель метода
		@Override
		public MethodVisitor visitMethod(int access, String name,
										 String desc, String signature, String[] exceptions) {
			return new MethodDependencyVisitor(packages);
		}
	}

	// класс посетителя методов класса. Отслеживает вызовы методов, конструкторов и чтение static - полей
	public class MethodDependencyVisitor extends MethodVisitor
	{
		private Set<String> packages;

		private void addName(String name) {
			if(name == null) return;
			packages.add(name);
		}

		public MethodDependencyVisitor(Set<String> packages) {
			super(Opcodes.ASM7);
			this.packages = packages;
		}

		//посетитель некоторых инструкций
		@Override
		public void visitTypeInsn(int opcode, String type) {
			if(opcode == Opcodes.NEW){
				addName(type);
			}
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
			if (!owner.startsWith("[")){ // у массивов только методы Object
				addName(owner);
			}

		}

		//посетитель static - полей
		@Override
		public void visitFieldInsn(int opcode, String owner, String name,
								   String desc) {
			if(opcode == Opcodes.GETSTATIC){
				addName(owner);
			}

		}
	}
}
