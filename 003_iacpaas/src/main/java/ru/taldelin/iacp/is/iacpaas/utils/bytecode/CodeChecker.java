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
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class CodeChecker {

	
	public static final Logger L = LoggerFactory.getLogger(CodeChecker.class);
	
	/**
	 * Проверяет содержимое файла класса на предмет отсутствия ссылок на пакеты,
	 * отсутствующие в allowedPackages. В случае нахождения совпадений с классами
	 * из forbiddenClasses бросает исключение.
	 * @param fileName полный путь к проверяемому файлу.
	 * @param allowedPackages имена разрешённых пакетов
	 * @param forbiddenClasses имена классов, которые запрещено использовать
	 * @return true, если проверка пройдена
	 * @throws Throwable
	 */
	public boolean checkClassPackages(String fileName, String allowedPackages[], 
			String[] forbiddenClasses) throws Throwable {
		return checkClassPackages( Files.readAllBytes((new File(fileName)).toPath()), allowedPackages, forbiddenClasses );
	}
	/**
	 * Проверяет содержимое jar-файла на предмет отсутствия ссылок на пакеты,
	 * отсутствующие в allowedPackages. В случае нахождения совпадений с классами
	 * из forbiddenClasses бросает исключение.
	 * @param fileName полный путь к проверяемому файлу.
	 * @param allowedPackages имена разрешённых пакетов
	 * @param forbiddenClasses имена классов, которые запрещено использовать
	 * @return true, если проверка пройдена
	 * @throws Throwable
	 */
	public boolean checkJarPackages(String fileName, String allowedPackages[], 
			String[] forbiddenClasses) throws Throwable {
		File file = new File(fileName);
		InputStream input = new FileInputStream(file);
		JarInputStream in = new JarInputStream(input);
		
		try {
			boolean res = checkJar(in, allowedPackages, forbiddenClasses);
			return res;
		} finally {
			in.close();
		}
	}

	/**
	 * Проверяет байт-массив класса на предмет отсутствия ссылок на пакеты,
	 * отсутствующие в allowedPackages. В случае нахождения совпадений с классами
	 * из forbiddenClasses бросает исключение.
	 * @param classBytes байт-массив класса для проверки
	 * @param allowedPackages имена разрешённых пакетов
	 * @param forbiddenClasses имена классов, которые запрещено использовать
	 * @return true, если проверка пройдена
	 * @throws Throwable
	 */
	public boolean checkClassPackages(byte classBytes[], String allowedPackages[], String[] forbiddenClasses) throws Throwable {
		ClassDependencyVisitor v = new ClassDependencyVisitor();
	    ClassReader cr = new ClassReader(classBytes);
	    L.trace("Starting code check of class's bytes.");
	    checkClass(v, cr, allowedPackages, forbiddenClasses);
	    return true;
	}
	
	/**
	 * Проверяет байт-массив jar-архива на предмет отсутствия ссылок на пакеты,
	 * отсутствующие в allowedPackages. В случае нахождения совпадений с классами
	 * из forbiddenClasses бросает исключение.
	 * @param jarBytes байт-массив архива для проверки
	 * @param allowedPackages имена разрешённых пакетов
	 * @param forbiddenClasses имена классов, которые запрещено использовать
	 * @return true, если проверка пройдена
	 * @throws Throwable
	 */
	public boolean checkJarPackages(byte[] jarBytes, String allowedPackages[], 
			String[] forbiddenClasses) throws Throwable {
		
		 return checkJar( new JarInputStream(new ByteArrayInputStream(jarBytes)), allowedPackages, 
				 forbiddenClasses);
	}
	
	/**
	 * Проверяет классы из входящего потока jar-архива
	 * @param jarInputStream поток jar-архива для проверки
	 * @param allowedPackages имена разрешённых пакетов
	 * @param forbiddenClasses имена классов, которые запрещено использовать
	 * @return true, если проверка пройдена
	 * @throws Throwable
	 */
	public boolean checkJar(JarInputStream jarInputStream, String allowedPackages[], 
			String[] forbiddenClasses) throws Throwable {
		ClassDependencyVisitor v = new ClassDependencyVisitor();
		JarEntry entry;
		while ((entry = jarInputStream.getNextJarEntry()) != null) {
		    if (entry.isDirectory() 
		    		|| !entry.getName().toLowerCase().endsWith(".class"))
		        continue;
		    ClassReader cr = new ClassReader(jarInputStream);
		    checkClass(v, cr, allowedPackages, forbiddenClasses);
		}
		
		return true;
	}
	
	private void checkClass(ClassDependencyVisitor v, ClassReader cr, String[] allowedPackages, String[] forbiddenClasses) 
			throws Throwable {
		// Запускаем проверку на предмет отсутствия в классе недопустимых пакетов
	    cr.accept(v, 0);
	    Set<String> packages = v.getPackages();
	    String className = cr.getClassName();
	    packages.remove(className);
		for (String packag : packages) {
			boolean packageIsAllowed = false;
			boolean isPriorityAllowed = false;
			
			for (String allowedPackage : allowedPackages) {
				boolean isMask = allowedPackage.endsWith("/*");
				String allowedPackageName;
				
				allowedPackageName = isMask 
						? allowedPackage.substring(0, allowedPackage.length() - 2) 
								: allowedPackage;
				boolean isPriority = allowedPackageName.startsWith("!");
				allowedPackageName = isPriority ? allowedPackageName.substring(1) : allowedPackageName;
				
				if ((isMask && packag.startsWith(allowedPackageName))
						|| (!isMask && packag.equals(allowedPackageName))) {
					packageIsAllowed = true;
					
					if (isPriority)
						isPriorityAllowed = true;
					
					break;
				}
			}
			
			if (packageIsAllowed && !isPriorityAllowed) 
				for (String forbiddenClass : forbiddenClasses) {
					boolean isMask = forbiddenClass.endsWith("/*");
					String forbiddenClassName;
					forbiddenClassName = isMask ? forbiddenClass.substring(0, forbiddenClass.length() - 2)
							: forbiddenClass;
					if ((isMask && packag.startsWith(forbiddenClassName)) || (!isMask && packag.equals(forbiddenClassName))) {
						packageIsAllowed = false;
						break;
					}
				}
			
			if (!packageIsAllowed) {
				L.trace("Class '" + className + "' contains references to a package '" + packag + "' that is not among the allowed ones.");
				throw new Exception("Forbidden package (class) '" + packag + "' found in class '"
									+ className + "'");
			}
		}
		
		L.trace("Class is valid");
	}
	
	public class MethodDependencyVisitor extends MethodVisitor {
	    private Set<String> packages;

	    private void addName(String name) {
	        if (name == null)
	            return;
	        packages.add(name);
	    }

	    private void addConstant(Object value) {
	        if (value instanceof Type) {
	            Type t = (Type) value;
	            if (t.getSort() == Type.ARRAY)
	                t = t.getElementType();
	            if (t.getSort() == Type.OBJECT)
	                addName(t.getInternalName());
	        } else if (value instanceof Handle) {
	            addName(((Handle) value).getOwner());
	        }
	    }

	    public MethodDependencyVisitor(Set<String> packages) {
	        super(Opcodes.ASM7);
	        this.packages = packages;
	    }

	    @Override
	    public void visitLdcInsn(Object value) {
	        addConstant(value);
	    }

	    @Override
	    public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
	            Object... bootstrapMethodArguments) {
	        if (bootstrapMethodArguments == null)
	            return;
	        for (Object arg : bootstrapMethodArguments)
	            addConstant(arg);
	    }

	    @Override
	    public void visitTypeInsn(int opcode, String type) {
	        if (opcode == Opcodes.NEW)
	            addName(type);
	    }

	    @Override
	    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
	        if (!owner.startsWith("[")) // у массивов только методы Object
	            addName(owner);
	    }

	    @Override
	    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
	        if (opcode == Opcodes.GETSTATIC || opcode == Opcodes.PUTSTATIC)
	            addName(owner);
	    }
	}

	public class ClassDependencyVisitor extends ClassVisitor {
	    private Set<String> packages = new HashSet<String>();

	    private void addName(String name) {
	        if (name == null)
	            return;
	        packages.add(name);
	    }

	    ClassDependencyVisitor() {
	        super(Opcodes.ASM7);
	    }

	    Set<String> getPackages() {
	        return packages;
	    }

	    @Override
	    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
	        addName(name);
	        addName(superName);
	        if (interfaces != null)
	            for (String iface : interfaces)
	                addName(iface);
	    }

	    @Override
	    public void visitInnerClass(String name, String outerName, String innerName, int access) {
	        addName(name);
	    }

	    @Override
	     public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
	        return new MethodDependencyVisitor(packages);
	    }
	}
}
